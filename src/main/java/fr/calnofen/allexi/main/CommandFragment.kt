package fr.calnofen.allexi.main

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.main.search.SearchViewPager
import fr.calnofen.allexi.model.AddressModel
import fr.calnofen.allexi.model.CalendarModel
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.utils.TouchableMapFragment
import java.util.ArrayList

/**
 * All view and map fields below start null, so any code that touches them before they are assigned
 * must tolerate null.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {
    /**
     * These values belong to the class, not to an instance, so they are shared by every
     * CommandFragment and outlive a recreated fragment.
     */
    companion object {
        private const val TAG  = "CommandFragment"
        private var IS_SEARCHING_ADDRESS = false
        private var IS_SEARCHING_FROM = false
        private var IN_MAIN_APP = false

        /**
         * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
         * posts it; it is created once, when the class loads.
         */
        private var UIHandler = Handler(Looper.getMainLooper())

        /**
         * Each panel phase has its own distinct value from 0 to 6, ON_BOARD included despite its
         * missing prefix; any new phase needs an unused value.
         */
        const val PANEL_PHASE_ACTIONS = 0
        const val PANEL_PHASE_COMMANDE = 1
        const val PANEL_PHASE_RESA = 2
        const val PANEL_PHASE_SEARCHING_TAXI = 3
        const val PANEL_PHASE_FOUND_TAXI = 4
        const val ON_BOARD = 5
        const val PANEL_PHASE_CHECK = 6
        /**
         * Static, so the phase survives a new fragment instance and starts at PANEL_PHASE_ACTIONS
         * only when the class first loads.
         */
        private var PANEL_CURRENT_PHASE = PANEL_PHASE_ACTIONS

        const val REQUEST_CHECK_SETTINGS = 1000

        /**
         * Class-level slot holding at most one CommandFragment; it is null until assigned.
         */
        private var mFragment: CommandFragment? = null
    }

    var mDatabase: SqlDatabase? = null
    private var mUpdateId: String? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mFab: FloatingActionButton ? = null
    private var mMap: GoogleMap? = null
    private var mapFragment: TouchableMapFragment? = null
    private var displayOrderBtn = false
    private var mAddressSelected: AddressModel? = null
    private var mSearchbar: Searchbar? = null
    private var mTaxiMarker: Taxi? = null
    private var searchViewPager: SearchViewPager? = null
    private var mDestinationView: View? = null
    private var secondViewLayout: View? = null
    private var noCoverageLayout: View? = null
    private var noCoverage: TextView? = null
    private var mAddressEditText: EditText? = null
    private var backAddressBtn: ImageButton? = null
    private var clearAddressBtn: ImageButton? = null
    private var commentTV: EditText? = null
    private var foundTxt: TextView? = null
    private var mAvailableCompaniesLayout: View? = null
    private var mAvailableCompaniesText: TextView? = null
    private var mLibelle: TextView? = null
    private var paymentAddressLayout: View? = null
    private var headerPaymentLayout: View? = null
    private var cardViewWhat:View? = null
    var mStartMarker: Marker? = null
    var mEndMarker: Marker? = null
    private var actionsLayout: View? = null
    private var headResaLayout: View? = null
    private var orderLayout: View? = null
    private var bottomSheetScrollView: ScrollView? = null
    private var mAddressText: String? = null
    private var passengerRecapLayout: View? = null
    private var passengersLayout: View? = null
    private var priceLayout: View? = null
    private var paymentRecapLayout: View? = null
    private var passengersTV: TextView? = null
    private var passengerRecapTV: TextView? = null
    private var paymentRecapTV: TextView? = null
    private var paymentRecapImg: ImageView? = null
    private var etaTaxiUnitTxt: TextView? = null
    private var etaTaxiValueTxt: TextView? = null
    private var taxiInfosTxt: TextView? = null
    private var mSlidingUpPanelAnchored = false

    private var mTypeBreak: View? = null
    private var mTypeBreakView: View? = null
    private var mTypeBreakText: TextView? = null
    private var mTypeBreakImage: ImageView? = null
    private var mTypeBreakCheck: ImageView? = null
    private var mTypeBerline: View? = null
    private var mTypeBerlineView: View? = null
    private var mTypeBerlineText: TextView? = null
    private var mTypeBerlineImage: ImageView? = null
    private var mTypeBerlineCheck: ImageView? = null
    private var mTypeVan: View? = null
    private var mTypeVanView: View? = null
    private var mTypeVanText: TextView? = null
    private var mTypeVanImage: ImageView? = null
    private var mTypeVanCheck: ImageView? = null
    private var mTypePmr: View? = null
    private var mTypePmrView: View? = null
    private var mTypePmrText: TextView? = null
    private var mTypePmrImage: ImageView? = null
    private var mTypePmrCheck: ImageView? = null
    private var mTypeMonospace: View? = null
    private var mTypeMonospaceView: View? = null
    private var mTypeMonospaceText: TextView? = null
    private var mTypeMonospaceImage: ImageView? = null
    private var mTypeMonospaceCheck: ImageView? = null
    private var mTypeGreen: View? = null
    private var mTypeGreenView: View? = null
    private var mTypeGreenText: TextView? = null
    private var mTypeGreenImage: ImageView? = null
    private var mTypeGreenCheck: ImageView? = null

    /**
     * The list object is never replaced, only its contents, so references to it stay valid.
     */
    private val mTaxis = ArrayList<Taxi>()

    private var mCalendarModel: CalendarModel? = null
    private var mCCSelected: Card? = null
    /**
     * Null while no payment method has been stored.
     */
    var selectedPaymentMethod:Int? = null

    private var mPaymentMethod: View? = null
    private var mPaymentMethodText: TextView? = null
    private var mPaymentMethodImage: ImageView? = null
    private var mPaymentMethodEnCompte: View? = null
    private var mPaymentMethodEnCompteText: TextView? = null
    private var mPaymentMethodEnCompteImage: ImageView? = null
    private var mPaymentMethodCC: View? = null
    private var mPaymentMethodCCText: TextView? = null
    private var mPaymentMethodCCImage: ImageView? = null

    var mIsMapTouchEnabled = true

    var crosshairBtn: ImageButton? = null
    var crosshairShadow: ImageView? = null

    private var mIsAnUpdate = false

    var priceContainer: View? = null
    var priceProgress: ProgressBar? = null
    var priceId: String? = null
    var priceValueTV: TextView? = null
    var priceDescTV: TextView? = null
    var priceInfoTV: TextView? = null

    private var mTextOrderButton: TextView? = null
    private var mTextOrderButtonDesc: TextView? = null
    private var mCustomMsg: MaterialCardView? = null
    private var mCustomMsgClose: ImageView? = null
    /**
     * Starts true, so a new instance begins in the state where a radar request is due.
     */
    private var mHaveToRequestRadar = true
    private var paymentInAccountActivated = false

    private var mCodePromoLayout: View? = null
    private var mCodePromoSaisieLayout: View? = null
    private var mCodePromoText: TextView? = null
    private var mCodePromoChip: Chip? = null
    private var mCodePromoAddBtn: MaterialButton? = null

    private var mOrderingState:Int = 0

    private var subOptionsLayout: View? = null
    private var subOptionsTV: TextView? = null
    private var subOptionsIcon: ImageView? = null

    private var mTaxiFound = false

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var placesClient: PlacesClient? = null

    private var mPaymentHeaderImage: ImageView ? = null
    private var mPaymentHeaderText: TextView ? = null
    private var mPaymentEspeces: View?= null
    private var mPaymentEspecesImage: ImageView?= null
    private var mPaymentEspecesText: TextView ? = null
    private var mPaymentAmex: View ? = null
    private var mPaymentAmexImage: ImageView ? = null
    private var mPaymentAmexText: TextView? = null
    private var mPaymentCbOnBoard: View? = null
    private var mPaymentCbOnBoardImage: ImageView? = null
    private var mPaymentCbOnBoardText: TextView? = null
    private var mPaymentAddressText: TextView? = null
    private var mPaymentAddressImage: ImageView? = null

    private var mSlidingUpPanelWasExpanded = false

    private var mHeaderPassengersText:TextView? = null
    private var constraintsRV: RecyclerView? = null

    private var specifPassengers: Spe.Value? = null
    private var specifVehicle: Spe.Value? = null

    /**
     * Holds 0 until a value is stored.
     */
    private var mDateTime: Long = 0
    private var mDate: TextView? = null

    var mSlidingLayout: SlidingUpPanelLayout? = null

    private var bottomSheet: MaterialCardView? = null
    private var bottomSheetTaxi: MaterialCardView? = null

    private var bottomSheetTaxiHeadGreen: View? = null
    private var bottomSheetTaxiProgress: View? = null
    private var bottomSheetTaxiEnd: View? = null
    private var bottomSheetTaxiCancel: View? = null

    private var bottomsheetHeadLayout: View? = null
    private var bottomsheetProgress: ProgressBar? = null

    private var departTV: TextView? = null
    private var arriveeTV: TextView? = null

    private var orderTV: TextView? = null

    private var addressLayout: View? = null

    private var mToolbar: View? = null
    private var mToolbarBackBtn: ImageView? = null
    private var mToolbarTitle: TextView? = null

    private var mResultReceiver: ResultReceiver? = null
    private var mUpdateTripResultReceiver: ResultReceiver? = null
    private var searchAddressResultReceiver: ResultReceiver? = null

    var isFromSearch = false
    var lastCoverageState = true

    private val morePrecision = object : LocationCallback() {
    }

    private val mPanelListener = object : SlidingUpPanelLayout.PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {

        }

        override fun onPanelStateChanged(
            panel: View,
            previousState: SlidingUpPanelLayout.PanelState,
            newState: SlidingUpPanelLayout.PanelState
        ) {

        }
    }

    private val mPanelTaxiListener = object : SlidingUpPanelLayout.PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {

        }

        override fun onPanelStateChanged(
            panel: View,
            previousState: SlidingUpPanelLayout.PanelState,
            newState: SlidingUpPanelLayout.PanelState
        ) {

        }
    }

    /**
     * Launchers have to be registered with registerForActivityResult while the fragment is being
     * created; registering once it has started throws an IllegalStateException. The fields stay
     * null until then.
     */
    private var duplicateResultLauncher: ActivityResultLauncher<Intent>? = null
    private var preAuthResultLauncher: ActivityResultLauncher<Intent>? = null

}
