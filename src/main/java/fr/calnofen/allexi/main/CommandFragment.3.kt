package fr.calnofen.allexi.main

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.utils.TouchableMapFragment
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

/**
 * Ordering screen that combines a map, a search bar owned by the activity, and a sliding bottom
 * sheet. The sheet covers vehicle type, payment, passengers, price and an optional promo code.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    private var actionsLayout: View? = null
    private var addressLayout: View? = null
    private var arriveeTV: TextView? = null
    private var backAddressBtn: ImageButton? = null
    private var bottomSheet: MaterialCardView? = null
    private var bottomSheetScrollView: ScrollView? = null
    private var bottomSheetTaxi: MaterialCardView? = null
    private var bottomSheetTaxiCancel: View? = null
    private var bottomSheetTaxiEnd: View? = null
    private var bottomSheetTaxiHeadGreen: View? = null
    private var bottomSheetTaxiProgress: View? = null
    private var bottomsheetHeadLayout: View? = null
    private var bottomsheetProgress: ProgressBar? = null
    private var cardViewWhat: View? = null
    private var clearAddressBtn: ImageButton? = null
    private var commentTV: EditText? = null
    private var constraintsRV: RecyclerView? = null
    var crosshairBtn: ImageButton? = null
    var crosshairShadow: ImageView? = null
    private var departTV: TextView? = null
    /**
     * Gates the keyboard listener. While false, the order layout is never hidden or shown by
     * keyboard changes.
     */
    private var displayOrderBtn: Boolean = false
    private var etaTaxiUnitTxt: TextView? = null
    private var etaTaxiValueTxt: TextView? = null
    private var foundTxt: TextView? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var headResaLayout: View? = null
    private var headerPaymentLayout: View? = null
    private var mAvailableCompaniesLayout: View? = null
    private var mAvailableCompaniesText: TextView? = null
    /**
     * These lateinit fields are set only in onCreateView. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCodePromoAddBtn: MaterialButton
    private lateinit var mCodePromoChip: Chip
    private var mCodePromoLayout: View? = null
    private var mCodePromoSaisieLayout: View? = null
    private lateinit var mCodePromoText: TextView
    private var mCustomMsg: MaterialCardView? = null
    private var mCustomMsgClose: ImageView? = null
    private var mDate: TextView? = null
    private var mDestinationView: View? = null
    var mEndMarker: Marker? = null
    private var mFab: FloatingActionButton? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mHeaderPassengersText: TextView? = null
    private var mLibelle: TextView? = null
    /**
     * Loaded from the "app_state" preference when the view is created.
     */
    private var mOrderingState: Int = 0
    private var mPaymentAddressImage: ImageView? = null
    private var mPaymentAddressText: TextView? = null
    private var mPaymentAmex: View? = null
    private var mPaymentAmexImage: ImageView? = null
    private var mPaymentAmexText: TextView? = null
    private var mPaymentCbOnBoard: View? = null
    private var mPaymentCbOnBoardImage: ImageView? = null
    private var mPaymentCbOnBoardText: TextView? = null
    private var mPaymentEspeces: View? = null
    private var mPaymentEspecesImage: ImageView? = null
    private var mPaymentEspecesText: TextView? = null
    private var mPaymentHeaderImage: ImageView? = null
    private var mPaymentHeaderText: TextView? = null
    private var mPaymentMethod: View? = null
    private var mPaymentMethodCC: View? = null
    private var mPaymentMethodCCImage: ImageView? = null
    private var mPaymentMethodCCText: TextView? = null
    private var mPaymentMethodEnCompte: View? = null
    private var mPaymentMethodEnCompteImage: ImageView? = null
    private var mPaymentMethodEnCompteText: TextView? = null
    private var mPaymentMethodImage: ImageView? = null
    private var mPaymentMethodText: TextView? = null
    private var mResultReceiver: ResultReceiver? = null
    private var mSearchbar: Searchbar? = null
    var mSlidingLayout: SlidingUpPanelLayout? = null
    private var mTextOrderButton: TextView? = null
    private var mTextOrderButtonDesc: TextView? = null
    private var mToolbar: View? = null
    private var mToolbarBackBtn: ImageView? = null
    private var mToolbarTitle: TextView? = null
    private var mTypeBerline: View? = null
    private var mTypeBerlineCheck: ImageView? = null
    private var mTypeBerlineImage: ImageView? = null
    private var mTypeBerlineText: TextView? = null
    private var mTypeBerlineView: View? = null
    private var mTypeBreak: View? = null
    private var mTypeBreakCheck: ImageView? = null
    private var mTypeBreakImage: ImageView? = null
    private var mTypeBreakText: TextView? = null
    private var mTypeBreakView: View? = null
    private var mTypeGreen: View? = null
    private var mTypeGreenCheck: ImageView? = null
    private var mTypeGreenImage: ImageView? = null
    private var mTypeGreenText: TextView? = null
    private var mTypeGreenView: View? = null
    private var mTypeMonospace: View? = null
    private var mTypeMonospaceCheck: ImageView? = null
    private var mTypeMonospaceImage: ImageView? = null
    private var mTypeMonospaceText: TextView? = null
    private var mTypeMonospaceView: View? = null
    private var mTypePmr: View? = null
    private var mTypePmrCheck: ImageView? = null
    private var mTypePmrImage: ImageView? = null
    private var mTypePmrText: TextView? = null
    private var mTypePmrView: View? = null
    private var mTypeVan: View? = null
    private var mTypeVanCheck: ImageView? = null
    private var mTypeVanImage: ImageView? = null
    private var mTypeVanText: TextView? = null
    private var mTypeVanView: View? = null
    private var mUpdateTripResultReceiver: ResultReceiver? = null
    private var mapFragment: TouchableMapFragment? = null
    private var noCoverage: TextView? = null
    private var noCoverageLayout: View? = null
    private var orderLayout: View? = null
    private var orderTV: TextView? = null
    private var passengerRecapLayout: View? = null
    private var passengerRecapTV: TextView? = null
    private var passengersLayout: View? = null
    private var passengersTV: TextView? = null
    private var paymentAddressLayout: View? = null
    private var paymentRecapImg: ImageView? = null
    private var paymentRecapLayout: View? = null
    private var paymentRecapTV: TextView? = null
    private var placesClient: PlacesClient? = null
    var priceContainer: View? = null
    var priceDescTV: TextView? = null
    var priceInfoTV: TextView? = null
    private var priceLayout: View? = null
    var priceProgress: ProgressBar? = null
    var priceValueTV: TextView? = null
    private var secondViewLayout: View? = null
    private var subOptionsIcon: ImageView? = null
    private var subOptionsLayout: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_command, container, false)
        // The Places client is shared from BaseActivity rather than created per fragment.
        placesClient = BaseActivity.placesClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        // The map is a child fragment whose onCreate and onResume are called here by hand before
        // requesting the map. onMapReady on this fragment receives the result.
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment?
        mapFragment?.onCreate(savedInstanceState)
        mapFragment?.onResume()
        mapFragment?.getMapAsync(this)

        // Both receivers post to the main looper, so their results arrive on the UI thread where
        // views can be touched.
        mResultReceiver = AddressResultReceiver(Handler(Looper.getMainLooper()))
        mUpdateTripResultReceiver = UpdateTripAddressResultReceiver(Handler(Looper.getMainLooper()))

        // The stored ordering state defaults to 0 when the "app_state" key has never been written.
        mOrderingState = BaseActivity.mPreferences.getInt("app_state", 0)
        // This runs before any of the view fields below are assigned.
        this.setAddressView(view)

        mToolbar = view.findViewById(R.id.toolbar)
        mToolbarTitle = mToolbar?.findViewById(R.id.title)
        mToolbarBackBtn = mToolbar?.findViewById(R.id.back)
        mDate = view.findViewById(R.id.date)
        mLibelle = view.findViewById(R.id.libelle)
        mTextOrderButton = view.findViewById(R.id.text_commander_now)
        mTextOrderButtonDesc = view.findViewById(R.id.text_commander_now_desc)
        mSlidingLayout = view.findViewById(R.id.sliding_layout)
        backAddressBtn = view.findViewById(R.id.back_address)
        clearAddressBtn = view.findViewById(R.id.clear_address)
        bottomSheetTaxiEnd = view.findViewById(R.id.bottomsheet_taxi_end)
        crosshairBtn = view.findViewById(R.id.crosshair)
        crosshairShadow = view.findViewById(R.id.crosshair_shadow)
        orderLayout = view.findViewById(R.id.order_layout)
        orderTV = view.findViewById(R.id.order_text)
        bottomSheetTaxiCancel = view.findViewById(R.id.bottomsheet_taxi_cancel)
        addressLayout = view.findViewById(R.id.address_container)
        cardViewWhat = view.findViewById(R.id.card_view)
        bottomSheet = view.findViewById(R.id.bottom_sheet)
        bottomSheetScrollView = bottomSheet?.findViewById(R.id.bottom_sheet_srcollview)
        subOptionsLayout = bottomSheet?.findViewById(R.id.sub_options_layout)
        subOptionsIcon = bottomSheet?.findViewById(R.id.sub_options_icon)
        paymentAddressLayout = bottomSheet?.findViewById(R.id.payment_addresses)
        headerPaymentLayout = bottomSheet?.findViewById(R.id.header_payment_layout)
        subOptionsTV = bottomSheet?.findViewById(R.id.sub_options)
        headResaLayout = bottomSheet?.findViewById(R.id.bottomsheet_head_resa)
        passengersLayout = bottomSheet?.findViewById(R.id.passengers)
        passengersTV = bottomSheet?.findViewById(R.id.text_passengers)
        bottomsheetProgress = bottomSheet?.findViewById(R.id.bottom_sheet_progress)
        bottomsheetHeadLayout = bottomSheet?.findViewById(R.id.bottomsheet_head)
        priceLayout = bottomSheet?.findViewById(R.id.price_layout)
        priceContainer = bottomSheet?.findViewById(R.id.price_container)
        priceProgress = bottomSheet?.findViewById(R.id.price_loader)
        priceValueTV = bottomSheet?.findViewById(R.id.price)
        priceDescTV = bottomSheet?.findViewById(R.id.price_desc)
        priceInfoTV = bottomSheet?.findViewById(R.id.price_info)
        constraintsRV = bottomSheet?.findViewById(R.id.recycler_constraints)
        commentTV = bottomSheet?.findViewById(R.id.comment)
        actionsLayout = bottomSheet?.findViewById(R.id.bottom_sheet_actions)
        noCoverageLayout = bottomSheet?.findViewById(R.id.bottom_sheet_no_coverage)
        secondViewLayout = bottomSheet?.findViewById(R.id.bottom_sheet_second_view)
        bottomSheetTaxi = view.findViewById(R.id.bottom_sheet_taxi)
        bottomSheetTaxiProgress = bottomSheetTaxi?.findViewById(R.id.bottomsheet_taxi_progress)
        departTV = bottomSheetTaxi?.findViewById(R.id.depart_text)
        arriveeTV = bottomSheetTaxi?.findViewById(R.id.arrivee_text)
        paymentRecapLayout = bottomSheetTaxi?.findViewById(R.id.payment_recap)
        paymentRecapTV = bottomSheetTaxi?.findViewById(R.id.text_payment_recap)
        paymentRecapImg = bottomSheetTaxi?.findViewById(R.id.img_payment_recap)
        passengerRecapLayout = bottomSheetTaxi?.findViewById(R.id.layout_passengers_recap)
        passengerRecapTV = bottomSheetTaxi?.findViewById(R.id.text_passengers_recap)
        bottomSheetTaxiHeadGreen = bottomSheetTaxi?.findViewById(R.id.bottomsheet_taxi_head_green)
        foundTxt = bottomSheetTaxiHeadGreen?.findViewById(R.id.libelle_found)
        etaTaxiValueTxt = bottomSheetTaxiHeadGreen?.findViewById(R.id.eta_taxi)
        etaTaxiUnitTxt = bottomSheetTaxiHeadGreen?.findViewById(R.id.eta_taxi_lib_mins)
        taxiInfosTxt = bottomSheetTaxiHeadGreen?.findViewById(R.id.taxi_infos)

        // Every vehicle card includes the same child ids (car_type, car_type_img, car_type_txt,
        // car_type_check). Children must be looked up inside each card, because a lookup from the
        // root view would return the first card's child.
        mTypeBerline = view.findViewById(R.id.car_type_berline)
        mTypeBerlineView = mTypeBerline?.findViewById(R.id.car_type)
        mTypeBerlineImage = mTypeBerline?.findViewById(R.id.car_type_img)
        mTypeBerlineText = mTypeBerline?.findViewById(R.id.car_type_txt)
        mTypeBerlineCheck = mTypeBerline?.findViewById(R.id.car_type_check)
        // All vehicle cards start hidden. Each click passes the card's numeric type code to
        // selectVehicleType, so the codes and cards must stay paired.
        mTypeBerline?.visibility = View.GONE
        mTypeBerlineImage?.setImageResource(R.drawable.ic_type_berline)
        mTypeBerlineText?.setText(R.string.car_type_berline)
        mTypeBerline?.setOnClickListener{selectVehicleType(22)}

        mTypeBreak = view.findViewById(R.id.car_type_break)
        mTypeBreakView = mTypeBreak?.findViewById(R.id.car_type)
        mTypeBreakImage = mTypeBreak?.findViewById(R.id.car_type_img)
        mTypeBreakText = mTypeBreak?.findViewById(R.id.car_type_txt)
        mTypeBreakCheck = mTypeBreak?.findViewById(R.id.car_type_check)
        mTypeBreak?.visibility = View.GONE
        mTypeBreak?.setOnClickListener{selectVehicleType(11)}
        mTypeBreakImage?.setImageResource(R.drawable.ic_type_break)
        mTypeBreakText?.setText(R.string.car_type_break)

        mTypeMonospace = view.findViewById(R.id.car_type_monospace)
        mTypeMonospaceView = mTypeMonospace?.findViewById(R.id.car_type)
        mTypeMonospaceImage = mTypeMonospace?.findViewById(R.id.car_type_img)
        mTypeMonospaceText = mTypeMonospace?.findViewById(R.id.car_type_txt)
        mTypeMonospaceCheck = mTypeMonospace?.findViewById(R.id.car_type_check)
        mTypeMonospace?.visibility = View.GONE
        mTypeMonospace?.setOnClickListener{selectVehicleType(12)}
        mTypeMonospaceImage?.setImageResource(R.drawable.ic_type_mono)
        mTypeMonospaceText?.setText(R.string.car_type_mpv)

        mTypeVan = view.findViewById(R.id.car_type_van)
        mTypeVanView = mTypeVan?.findViewById(R.id.car_type)
        mTypeVanImage = mTypeVan?.findViewById(R.id.car_type_img)
        mTypeVanText = mTypeVan?.findViewById(R.id.car_type_txt)
        mTypeVanCheck = mTypeVan?.findViewById(R.id.car_type_check)
        mTypeVan?.visibility = View.GONE
        mTypeVan?.setOnClickListener{selectVehicleType(23)}
        mTypeVanImage?.setImageResource(R.drawable.ic_type_van)
        mTypeVanText?.setText(R.string.car_type_van)

        mTypePmr = view.findViewById(R.id.car_type_pmr)
        mTypePmrView = mTypePmr?.findViewById(R.id.car_type)
        mTypePmrImage = mTypePmr?.findViewById(R.id.car_type_img)
        mTypePmrText = mTypePmr?.findViewById(R.id.car_type_txt)
        mTypePmrCheck = mTypePmr?.findViewById(R.id.car_type_check)
        mTypePmr?.visibility = View.GONE
        mTypePmr?.setOnClickListener{selectVehicleType(4)}
        mTypePmrImage?.setImageResource(R.drawable.ic_type_pmr)
        mTypePmrText?.setText(R.string.car_type_pmr)

        mTypeGreen = view.findViewById(R.id.car_type_green)
        mTypeGreenView = mTypeGreen?.findViewById(R.id.car_type)
        mTypeGreenImage = mTypeGreen?.findViewById(R.id.car_type_img)
        mTypeGreenText = mTypeGreen?.findViewById(R.id.car_type_txt)
        mTypeGreenCheck = mTypeGreen?.findViewById(R.id.car_type_check)
        mTypeGreen?.visibility = View.GONE
        mTypeGreen?.setOnClickListener{selectVehicleType(64)}
        // Green reuses the berline icon and is told apart only by the green_img badge, which is
        // made visible for this card alone.
        mTypeGreenImage?.setImageResource(R.drawable.ic_type_berline)
        mTypeGreenText?.setText(R.string.car_type_green)
        mTypeGreen?.findViewById<ImageView>(R.id.green_img)?.visibility = View.VISIBLE

        mPaymentMethod = view.findViewById(R.id.payment_method)
        // Each payment choice passes its numeric code to checkSelectedPayment. The price is
        // refreshed only once an end marker is on the map. Without a destination, only the
        // selection changes.
        mPaymentMethod?.setOnClickListener{
            checkSelectedPayment(24)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentMethodImage = view.findViewById(R.id.payment_method_image)
        mPaymentMethodText = view.findViewById(R.id.payment_method_text)
        mPaymentEspeces = view.findViewById(R.id.payment_especes)
        mPaymentEspeces?.setOnClickListener{
            checkSelectedPayment(21)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentEspecesImage = view.findViewById(R.id.payment_especes_image)
        mPaymentEspecesText = view.findViewById(R.id.payment_especes_text)
        mPaymentCbOnBoard = view.findViewById(R.id.payment_cb_onboard)
        mPaymentCbOnBoard?.setOnClickListener{
            checkSelectedPayment(3)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentCbOnBoardImage = view.findViewById(R.id.payment_cb_onboard_image)
        mPaymentCbOnBoardText = view.findViewById(R.id.payment_cb_onboard_text)
        mPaymentAmex = view.findViewById(R.id.payment_amex)
        mPaymentAmex?.setOnClickListener{
            checkSelectedPayment(2)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentAmexImage = view.findViewById(R.id.payment_amex_image)
        mPaymentAmexText = view.findViewById(R.id.payment_amex_text)
        mPaymentMethodCC = view.findViewById(R.id.payment_method_cc)
        mPaymentMethodCC?.setOnClickListener{
            checkSelectedPayment(94)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentMethodCCImage = view.findViewById(R.id.payment_method_cc_image)
        mPaymentMethodCCText = view.findViewById(R.id.payment_method_cc_text)
        mPaymentMethodEnCompte = view.findViewById(R.id.payment_method_en_compte)
        mPaymentMethodEnCompte?.setOnClickListener{
            checkSelectedPayment(1)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentMethodEnCompteImage = view.findViewById(R.id.payment_method_en_compte_image)
        mPaymentMethodEnCompteText = view.findViewById(R.id.payment_method_en_compte_text)
        mPaymentAddressText = view.findViewById(R.id.payment_addresses_text)
        mPaymentAddressImage = view.findViewById(R.id.payment_addresses_image)
        mPaymentHeaderText = view.findViewById(R.id.header_payment_text)
        mPaymentHeaderImage = view.findViewById(R.id.header_payment_image)
        mHeaderPassengersText = view.findViewById(R.id.header_passengers_text)
        mFab = view.findViewById(R.id.fab)
        // mFab is a mutable property, so Kotlin cannot smart-cast it after the null check. An
        // explicit cast is used instead.
        if(mFab != null) {
            setFabVisible(mFab as FloatingActionButton, true)
        }

        /** Récup la search bar et ses élements **/
        mDestinationView = Variables.BASE_ACTIVITY.findViewById(R.id.search_bar_expanded)
        mSearchbar = Searchbar(this, Variables.BASE_ACTIVITY.findViewById(R.id.search_bar))
        mSearchbar!!.setAdresses(Variables.BASE_ACTIVITY.findViewById(R.id.depart), Variables.BASE_ACTIVITY.findViewById(R.id.arrivee))
        mSearchbar?.setProgresses(Variables.BASE_ACTIVITY.findViewById(R.id.progress_start), Variables.BASE_ACTIVITY.findViewById(R.id.progress_end))

        /** Récup la custom msg et un listener au bouton close **/
        mCustomMsg = Variables.BASE_ACTIVITY.findViewById(R.id.custom_message_base)
        mCustomMsgClose = mCustomMsg?.findViewById(R.id.close)
        // Closing the message saves the choice in preferences as well as hiding it, so it stays
        // dismissed beyond this screen.
        mCustomMsgClose?.setOnClickListener {
            prefs.setDisplayInfoMessage(false)
            changeInfoMsgVisibility(false)
        }

        noCoverage = view.findViewById(R.id.text_no_coverage)
        // The no-coverage text is a format string that takes the application name as its argument.
        noCoverage?.text = getString(R.string.no_coverage, getString(R.string.app_name))

        mAvailableCompaniesLayout = view.findViewById(R.id.header_available_companies)
        mAvailableCompaniesText = view.findViewById(R.id.header_available_companies_text)

        mCodePromoLayout = view.findViewById(R.id.codepromo_layout)
        mCodePromoSaisieLayout = view.findViewById(R.id.codepromo_saisie_layout)
        mCodePromoText = view.findViewById(R.id.codepromo_txt)
        // N'accepte que les majuscules et les chiffres
        mCodePromoText.setFilters(arrayOf<InputFilter>(InputFilter { source, _, _, _, _, _ ->
            val pattern = Regex("[A-Z0-9]+")
            // An empty source is let through so deletions and replacements still work. Any other
            // inserted chunk is kept whole or dropped whole. Pasting "AB12" is kept, but "ab12" or
            // "AB-1" inserts nothing. Lowercase letters are rejected, not converted.
            return@InputFilter if (source == null || source.isEmpty() || pattern.matches(source)) {
                source
            } else { "" }
        }))
        mCodePromoText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // This only clears an error, never sets one. At 7 characters any earlier error
                // stays; at 8 to 15 it is removed; at 16 or more it stays.
                if (editable != null && 8 <= editable.length && editable.length < 16) {
                    mCodePromoText.error = null
                }
            }
        })
        mCodePromoAddBtn = view.findViewById(R.id.codepromo_add_btn)
        mCodePromoChip = view.findViewById(R.id.codepromo_chip)

        // Removing the chip resets the promo code state through reinitCodePromo.
        mCodePromoChip.setOnCloseIconClickListener {
            this.reinitCodePromo()
        }

        mCodePromoAddBtn.setOnClickListener {
            val text = mCodePromoText.text.toString()
            // A valid code has 8 to 15 characters, so 16 is refused. The character check is
            // repeated here even though the filter already limits input. An empty field fails the
            // length test first.
            if(8 <= text.length && text.length < 16
                && Regex("^[A-Z0-9]*$").matches(text)
            ) {
                this.setCodePromo(text)
            } else {
                // The message states the same rule as the check above, so change the two together.
                mCodePromoText.error = "Entrez entre 8 et 15 caractères et uniquement des lettres majuscules et des chiffres"
            }
        }

        // This listener runs on every layout pass of the fragment view, so it detects the soft
        // keyboard by size rather than waiting for an event. It does nothing while displayOrderBtn
        // is false.
        view.getViewTreeObserver().addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // This state belongs to the listener instance and starts false, so the first pass
            // assumes no keyboard.
            private var isKeyboardVisible = false

            override fun onGlobalLayout() {
                Utils.logd("CommandFragment", "[KEYBOARD] onGlobalLayout | displayOrderBtn : $displayOrderBtn")
                if(displayOrderBtn) {
                    val r = Rect()
                    view.getWindowVisibleDisplayFrame(r)
                    val screenHeight = view.rootView.height
                    // The visible frame excludes the keyboard, so this is the height the window
                    // has lost. For example, a root height of 2000 px and a visible frame of 1400
                    // px give 600 px.
                    val keypadHeight = screenHeight - r.height()

                    // Default threshold for soft keyboard visibility
                    Utils.logd("CommandFragment", "[KEYBOARD] heightDifference : $keypadHeight | reference height : ${screenHeight*0.15}")
                    when {
                        // The 15% margin absorbs bars that also shrink the visible frame. With a
                        // 2000 px root the threshold is 300 px, so a 600 px difference counts as a
                        // keyboard but a 100 px status bar does not.
                        keypadHeight > screenHeight * 0.15 -> { // Keyboard is showing
                            // The flag makes visibility change only when the keyboard appears or
                            // disappears, not on every layout pass.
                            if (!isKeyboardVisible) {
                                orderLayout?.visibility = View.GONE
                                isKeyboardVisible = true
                            }
                        }
                        // Only shows the order layout again if this listener hid it. A layout
                        // hidden for another reason is left alone while no keyboard is detected.
                        isKeyboardVisible -> {
                            orderLayout?.visibility = View.VISIBLE
                            isKeyboardVisible = false
                        }
                    }
                }
            }
        })

        return view
    }

}
