package fr.calnofen.allexi.main

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.Typeface
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.adapter.EditableConstraintAdapter
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.command.RadarMessage
import fr.calnofen.allexi.command.ValidCbMessage
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.components.SearchPoi
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.components.TripPreCheck
import fr.calnofen.allexi.components.geocoder.GeocoderBridge
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.config.ConfigData.getPassengerSpeFromId
import fr.calnofen.allexi.config.ConfigData.getVehicleSpeFromId
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.main.dialog.DuplicateTripDialog
import fr.calnofen.allexi.main.dialog.ToastErrorDialog
import fr.calnofen.allexi.main.search.SearchViewPager
import fr.calnofen.allexi.model.AddressModel
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.model.Booking
import fr.calnofen.allexi.model.BookingCB
import fr.calnofen.allexi.model.BookingRequest
import fr.calnofen.allexi.model.CalendarModel
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.model.CurrentTripModel
import fr.calnofen.allexi.model.EstimatePriceRequest
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Profile
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.model.TaxiModel
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.network.ConfigRequest
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.TokenFcmRequest
import fr.calnofen.allexi.network.TokenRequest
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.threads.CheckCommingTripsStateThread
import fr.calnofen.allexi.threads.RadarThread
import fr.calnofen.allexi.utils.CreditCardUtils
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.TimeUtils
import fr.calnofen.allexi.utils.TouchableMapFragment
import fr.calnofen.allexi.utils.TripUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Utils.convertDpToPixel
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Utils.sessionToken
import fr.calnofen.allexi.utils.Utils.timeToStrDate
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.Variables.BASE_ACTIVITY
import fr.calnofen.allexi.utils.convertDpToPx
import fr.calnofen.allexi.utils.getDouble
import fr.calnofen.allexi.utils.putDouble
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Ordering screen that combines a map, a search bar owned by the activity, and a sliding bottom
 * sheet. The sheet covers vehicle type, payment, passengers, price and an optional promo code.
 *
 * Fragment that drives the order bottom sheet: sliding panel height and state, order button
 * visibility, passenger and payment address pickers, and trip cancellation.
 *
 * Hosts the map and the address search panel, and starts and stops the radar and trip-state
 * threads tied to this screen.
 *
 * Booking screen fragment that keeps a start and an end marker on the map, resolves place ids into
 * PlaceModel values, saves favorites and requests price estimates for the current trip.
 *
 * Manages the payment method choice shown in the order screen and keeps it stored in
 * "paiement_method".
 *
 * mOrderingState is mirrored into the "app_state" preference on every change. The values written
 * here are 0 after a failed booking, 4 once a taxi is found, and 5 when the taxi reports state 9.
 *
 * All view and map fields below start null, so any code that touches them before they are assigned
 * must tolerate null.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {
    /**
     * Static state shared by every instance and by other classes. The panel phase, the search
     * flags and the instance pointer live here, so they outlive any one view, and a freshly
     * created view starts from whatever the previous one left behind.
     */
    companion object {
        private const val TAG  = "CommandFragment"
        /**
         * True between onResume and onPause of the fragment, false otherwise.
         */
        var IN_MAIN_APP = false
        /**
         * Mirrors the last setSearchAddress call: true while the address search overlay is open,
         * false once it is closed.
         */
        var IS_SEARCHING_ADDRESS = false
        /**
         * Read by closeAddressSearch and setProgressVisible: true means the search in progress
         * concerns the start address, false the destination.
         */
        var IS_SEARCHING_FROM = false

        /**
         * Bound to the main looper, so runOnUI can be called from background threads and its
         * runnable still touches views on the UI thread.
         */
        private var UIHandler = Handler(Looper.getMainLooper())

        /**
         * These names share the values 0 to 4 with the second phase set below, so
         * PANEL_PHASE_COMMANDE equals PANEL_PHASE_RECAP, PANEL_PHASE_RESA equals
         * PANEL_PHASE_ESTIMATION and so on. setPanelPhase only branches on the second set, and 5
         * and 6 match none of its branches.
         */
        const val PANEL_PHASE_ACTIONS = 0
        const val PANEL_PHASE_COMMANDE = 1
        const val PANEL_PHASE_RESA = 2
        const val PANEL_PHASE_SEARCHING_TAXI = 3
        const val PANEL_PHASE_FOUND_TAXI = 4
        const val ON_BOARD = 5
        const val PANEL_PHASE_CHECK = 6
        /**
         * The single phase value for the screen. setPanelPhase writes it, and followTrip,
         * errorHappend and setFoundTaxi also write it directly without rebuilding the UI; price
         * requests, marker alpha, camera framing and taxi tracking all branch on it.
         */
        var PANEL_CURRENT_PHASE = 0

        /**
         * Request code handed to startResolutionForResult in checkGPS when the location settings
         * need the user's consent; the activity passed there receives the answer.
         */
        const val REQUEST_CHECK_SETTINGS = 1000

        /**
         * Backs getInstance. onAttach stores every attached fragment here, so after a recreation
         * it points at the newest instance; detaching never clears it.
         */
        private var mFragment: CommandFragment? = null

        /**
         * Values kept in mOrderingState and the "app_state" preference. Searching, en route and
         * payment keep a trip alive through the idle phase, which then offers to show it; the
         * one-shot value is written by checkUi while a booking is being checked.
         */
        const val APP_STATE_SEARCHING_TAXI = 3
        const val APP_STATE_ENROUTE = 4
        const val APP_STATE_PAYMENT_FOR_ACCOUNT = 5
        const val APP_STATE_ONE_SHOT = 6
        /**
         * Phase names switched on by setPanelPhase. Pending (4) and searching (3) are listed out
         * of numeric order; the code compares values only, never their order.
         */
        const val PANEL_PHASE_IDLE = 0
        const val PANEL_PHASE_RECAP = 1
        const val PANEL_PHASE_ESTIMATION = 2
        const val PANEL_PHASE_PENDING_TRIP = 4
        const val PANEL_PHASE_TRIP_SEARCHING = 3

        /**
         * Payment option ids. Each one is looked up with ConfigData.getPaymentSpeFromId to decide
         * whether its row shows, stored as-is in "paiement_method", and added to a booking as a
         * specificity id by resquestTrip.
         */
        private const val PAYMENT_BORD = 24
        private const val PAYMENT_ESPECES = 21
        private const val PAYMENT_CB_ONBOARD = 3
        private const val PAYMENT_AMEX = 2
        private const val PAYMENT_EN_COMPTE = 1
        private const val PAYMENT_CB_IN_APP = 94

        /**
         * Always posts, even when already on the main thread, so the runnable runs after the
         * current callback returns. backToIdlePhase and removeTaxiAndBackToIdlePhase go through
         * here, which means code written after them runs before the phase actually changes.
         */
        fun runOnUI(runnable: Runnable) {
            UIHandler.post(runnable)
        }

        /**
         * Returns the last attached instance, or creates a bare fragment when none has been
         * attached yet; such a fragment has no view, map or context until it is added, so its UI
         * must not be touched first.
         */
        fun getInstance() : CommandFragment {
            if (null == mFragment) {
                mFragment = CommandFragment()
            }
            return mFragment!!
        }

        /** A favourite as the server gives it (FAVORITES); FavoritesFragment reads it the same way. */
        fun favorite(jsonObj: JSONObject): PlaceModel {
            // Every key is read with a throwing getter, so an entry without, say, "zipcode" raises
            // JSONException; getFavorites catches it around its whole loop, so the entries after a
            // bad one are not saved either.
            val favorite        = PlaceModel()
            favorite.id         = jsonObj.getInt("id")
            favorite.placeId    = jsonObj.getString("placeId")
            favorite.givenName  = jsonObj.getString("name")
            favorite.number     = jsonObj.getString("number")
            favorite.street     = jsonObj.getString("street")
            favorite.city       = jsonObj.getString("city")
            favorite.zipCode    = jsonObj.getString("zipcode")
            favorite.latitude   = jsonObj.getDouble("latitude")
            favorite.longitude  = jsonObj.getDouble("longitude")
            return favorite
        }

        // Some callers read the instance as a property.
        @get:JvmName("instanceProp")
        val instance: CommandFragment get() = getInstance()

        /**
         * Called from selectPaiementCbInApp when the chosen card is not the preferred one yet. A
         * null card or one already flagged preferred sends nothing; otherwise a POST goes to that
         * card's preferred-card endpoint with Basic auth, and ChangeDefaultCardListener receives
         * showToast along with the answer.
         */
        private fun changeDefaultCard(card: Card?, showToast: Boolean = true) {
            if (null == card) return
            if (card.preferredCard == true) return // On signifie que l'utilisateur a déjà selectionné cette carte comme moyen de paiement par defaut
            val builder = Network.Builder
                .post(URL.CARDS.endpoint + "/" + card.id + URL.AKOSCB_PREFERRED.endpoint)
                .setTag(UrlTag.AKOSCB_CHANGE_DEFAULT_CARD)
                .addHeaders("Authorization", "Basic " + Network.authStr)
            Network.request(builder!!)
                .getAsOkHttpResponse(ChangeDefaultCardListener(showToast))
        }
    }

    /**
     * Set in onViewCreated; holds the saved favourites and the local copy of the current or
     * scheduled trip. Code running before that sees null, and its ?. calls skip the database work.
     */
    var mDatabase: SqlDatabase? = null
    /**
     * Server id of the trip being edited, set by setDataFromTripModel only while mIsAnUpdate is
     * true; resquestTrip puts it in the PUT path and, parsed with toIntOrNull, in the request body
     * as the id.
     */
    private var mUpdateId: String? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Location button: without permission a click only raises FAB_POSITION_CLICKED, with it
     * checkGPS runs; setFabVisible hides it when the recap or estimation form opens and shows it
     * again in idle.
     */
    private var mFab: FloatingActionButton ? = null
    // MAP
    var mMap: GoogleMap? = null
    /**
     * Child map fragment; onCreateView drives its onCreate and onResume by hand, and
     * setMapStateListener dereferences it with !!, so it must be found in the layout.
     */
    private var mapFragment: TouchableMapFragment? = null
    /**
     * True after showOrderLayout makes the order button visible and false after hideOrderLayout;
     * the keyboard listener in onCreateView only hides or restores the button while it is true.
     */
    private var displayOrderBtn: Boolean = false
    /**
     * Billing address picked in the payment address popup; the same choice is written to the
     * "address" preference by id.
     */
    private var mAddressSelected: AddressModel? = null
    /**
     * Wraps search bar views owned by the activity; its startPlace and endPlace are the trip
     * addresses read by the booking, the price request and the POI and company lookups.
     */
    var mSearchbar: Searchbar? = null
    /**
     * Followed taxi during a trip, created from the first usable position in updateTaxiPos and
     * dropped by removeTaxiAndBackToIdlePhase; while it is set, newCameraCenter frames the camera
     * on bounds that include it.
     */
    private var mTaxiMarker: Taxi? = null
    /**
     * Built on the first setSearchAddress(true) for a view and reset to null in onCreateView, so a
     * recreated view builds its own pager.
     */
    private var searchViewPager: SearchViewPager? = null
    /**
     * Expanded search bar in the activity; while it is visible, newCameraCenter uses a 140 dp top
     * padding instead of 82 dp.
     */
    private var mDestinationView: View? = null
    private var secondViewLayout: View? = null
    private var noCoverageLayout: View? = null
    private var noCoverage: TextView? = null
    /**
     * Address search input: Enter hides the keyboard and searches, and typing three or more
     * characters searches on every change.
     */
    var mAddressEditText: EditText? = null
    private var backAddressBtn: ImageButton? = null
    private var clearAddressBtn: ImageButton? = null
    private var commentTV: EditText? = null
    private var foundTxt: TextView? = null
    private var mAvailableCompaniesLayout: View? = null
    private var mAvailableCompaniesText: TextView? = null
    var mLibelle: TextView? = null
    private var paymentAddressLayout: View? = null
    private var headerPaymentLayout: View? = null
    private var cardViewWhat:View? = null
    /**
     * Start marker; its tag holds the place id read by showPrice, and its title tells it apart
     * from the end marker in the drag listener. It is null in the idle phase, where the crosshair
     * takes its place.
     */
    var mStartMarker: Marker? = null
    /**
     * Destination marker; its tag is sent as the destination place id by resquestTrip. Most
     * callers treat a non-null value as "a destination is set" and only then ask for a price,
     * since showPrice reads it with !!.
     */
    var mEndMarker: Marker? = null
    private var actionsLayout: View? = null
    private var headResaLayout: View? = null
    private var orderLayout: View? = null
    private var bottomSheetScrollView: ScrollView? = null
    /**
     * Last text typed in the address field. Only ever assigned strings, starting from "", so the
     * !! reads in setAddressView and setSearchAddress hold.
     */
    private var mAddressText: String? = ""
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
    /**
     * Set when the trip panel is anchored and cleared on its next collapse; while true,
     * newCameraCenter pads the bottom of the map by 42% of the screen height instead of the panel
     * height.
     */
    private var mSlidingUpPanelAnchored = false

    /**
     * Each vehicle type has five views: the clickable row, the inner view that takes the selected
     * background, the label, the icon and the check mark. onCreateView starts every row GONE,
     * updateVehicles shows those present in the company configuration, and selectVehicleType
     * paints the chosen one.
     */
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
     * Holds one entry per taxi on the map, each owning its marker. Entries are removed by
     * deleteTaxiRadar and clearTaxisRadar.
     */
    private val mTaxis = ArrayList<Taxi>()

    /**
     * Built by resquestTrip for scheduled bookings only; processTrip's scheduled branch
     * dereferences it with !! to add the calendar event, so a scheduled success must follow a
     * resquestTrip on this same instance.
     */
    private var mCalendarModel: CalendarModel? = null
    /**
     * Card used for in-app payment. selectPaiementCbInApp picks it automatically (the preferred
     * card, else the only card), resquestTrip sends its id, and changeHeaderPaymentInfos shows its
     * alias, expiry and last digits.
     */
    private var mCCSelected: Card? = null
    /**
     * Null while no payment method has been stored.
     * Set by each select* method together with the "paiement_method" preference.
     */
    // 94 = credit card, 1 = on account, anything else = paid on board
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

    /**
     * Cleared while a trip is pending and while logged out, set again by the idle phase.
     */
    var mIsMapTouchEnabled = true

    /**
     * Shown at the map centre in the idle phase in place of the start marker; setCrosshairVisible
     * fades it in and out and updateCrosshair resets its offset.
     */
    var crosshairBtn: ImageButton? = null
    var crosshairShadow: ImageView? = null

    /**
     * True from orderUpdateUI until the next idle phase. It turns resquestTrip into a PUT on
     * mUpdateId, skips the duplicate check and the automatic date dialog, and forbids in-app card
     * payment, which tripPreCheck and resquestTrip both refuse.
     */
    private var mIsAnUpdate: Boolean = false

    var priceContainer: View? = null
    var priceProgress: ProgressBar? = null
    /**
     * Id of the latest price estimate, sent with the booking when non-null; cleared by
     * reinitTripInterface and when the estimate request cannot be built.
     */
    var priceId: String? = null
    var priceValueTV: TextView? = null
    var priceDescTV: TextView? = null
    var priceInfoTV: TextView? = null

    /**
     * Label of the order-now button: the show-order text while a trip is still alive, the normal
     * order text otherwise.
     */
    var mTextOrderButton: TextView? = null
    var mTextOrderButtonDesc: TextView? = null
    /**
     * Information card owned by the activity; changeInfoMsgVisibility only changes it under
     * national coverage.
     */
    private var mCustomMsg: MaterialCardView? = null
    private var mCustomMsgClose: ImageView? = null
    /**
     * Starts true, so a new instance begins in the state where a radar request is due.
     * Gates putRadarMarkers: while false, radar results are ignored.
     */
    private var mHaveToRequestRadar = true
    /**
     * Result of the most recent activatePaiementEnCompte call; defaultMethodPayment reads it, so
     * it reflects whatever date was checked last.
     */
    private var paymentInAccountActivated = false

    /**
     * Assigned in onCreateView; reinitCodePromo, setCodePromo and updateCodePromoVisibility throw
     * UninitializedPropertyAccessException if they run before the view exists.
     */
    private lateinit var mCodePromoLayout: View
    private lateinit var mCodePromoSaisieLayout: View
    private lateinit var mCodePromoText: TextView
    private lateinit var mCodePromoChip: Chip
    private lateinit var mCodePromoAddBtn: MaterialButton

    /**
     * Restored from "app_state" in onCreateView and written back on each change;
     * bottomSheetActions and the idle phase read it to resume a live trip rather than start a new
     * order.
     */
    var mOrderingState: Int = 0

    /**
     * Options header: tapping it toggles the panel between expanded and collapsed, and its icon
     * turns with the slide offset.
     */
    private var subOptionsLayout: View? = null
    private var subOptionsTV: TextView? = null
    private var subOptionsIcon: ImageView? = null

    /**
     * True once a taxi follows the trip. It picks the green or the accent header reveal, decides
     * which label the toolbar animations move, and keeps taxiFound from running setFoundTaxi and
     * the ripple twice.
     */
    private var mTaxiFound = false

    /**
     * Assigned in onCreateView; animateCamera reads the last known location from it.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Copied from BaseActivity in onCreateView; while it is null, setSearchBarFromPlaceId sends no
     * request.
     */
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

    /**
     * Set by both panel listeners when the panel expands; the order panel recentres the camera on
     * collapse only when this was set, then clears it.
     */
    private var mSlidingUpPanelWasExpanded = false

    private var mHeaderPassengersText:TextView? = null
    /**
     * Grid of constraint options, rebuilt by addConstraints from the company configuration.
     */
    private var constraintsRV: RecyclerView? = null

    /**
     * Chosen passenger and vehicle specifications; resquestTrip adds their ids to the booking, and
     * null means nothing is sent for that kind.
     */
    private var specifPassengers: Spe.Value? = null
    private var specifVehicle: Spe.Value? = null

    /**
     * Holds 0 until a value is stored.
     * 0 means an immediate trip; any other value is the pickup time in milliseconds.
     * Zero selects the immediate-order path in processTrip and bookingErrorHappend. Any other
     * value selects the scheduled-booking path.
     */
    private var mDateTime: Long = 0
    private var mDate: TextView? = null

    /**
     * Panel shared by the order card and the trip card; each phase resets its height, state, touch
     * handling and slide listener.
     */
    var mSlidingLayout: SlidingUpPanelLayout? = null

    /**
     * Order form card, visible in idle, recap and estimation; setPendingTripUI hides it in favour
     * of the trip card below.
     */
    private var bottomSheet: MaterialCardView? = null
    private var bottomSheetTaxi: MaterialCardView? = null

    /**
     * Green header of the trip card, shown once a taxi is found; rippleEffect reveals it with a
     * circular animation.
     */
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

    /**
     * Given to the geocoder after a marker drag; its answers arrive in AddressResultReceiver on
     * the main thread.
     */
    var mResultReceiver: ResultReceiver? = null
    // Result receiver for when a trip is updated
    var mUpdateTripResultReceiver: ResultReceiver? = null
    /**
     * Given to the geocoder when a fetched place has no address components and must be resolved
     * from its coordinates.
     */
    private var searchAddressResultReceiver: ResultReceiver? = null

    /**
     * Set when a start place comes from the search and cleared when animateCamera moves to the
     * device location.
     */
    var isFromSearch = false
    var lastCoverageState = true

    /**
     * Registered as a property initializer because registerForActivityResult has to be called
     * before the fragment is created. RESULT_OK from DuplicateTripDialog continues to the address
     * check; any other result, including going back, undoes the booking UI through
     * bookingErrorHappend.
     */
    var duplicateResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                checkTripAddress()
            } else {
                bookingErrorHappend()
            }
        }

    /**
     * SearchPoi.search receives this from setPanelPhase and setFromPlace. A non-null model
     * replaces the start place through setPlace, which moves the start marker and may refresh the
     * price; a null model changes nothing.
     */
    private val morePrecision: MorePrecisionDialog.MorePrecisionInterface = object : MorePrecisionDialog.MorePrecisionInterface {
        override fun onFinish(model: PlaceModel?, number: String?) {
            if (model != null) {
                Utils.logd(TAG, "[GEOCODER] morePrecision - onFinish - set start place : placeModel = $model")
                setPlace(model, true)
            }
        }
    }

    /**
     * Listener panel
     */
    private val mPanelListener: SlidingUpPanelLayout.PanelSlideListener = object : PanelStateListener {
        // Drives the order panel. The offset runs from 0 collapsed to 1 expanded and the options
        // arrow turns by -180 times it, so 0.6 gives -108 degrees. Above 0.7 the toolbar and extra
        // options appear, between 0.5 and 0.7 the search bar and toolbar hide, and at 0.5 or less
        // the search bar returns and the options fold. Each band acts only when the visibility
        // differs, since slide callbacks repeat many times.
        override fun onPanelSlide(panel: View, slideOffset: Float) {
            val rot = -(slideOffset *180)
            subOptionsIcon?.rotation = rot
            when {
                slideOffset > 0.7 -> { // Expanded
                    if (mToolbar?.visibility == View.GONE) {
                        mToolbar?.visibility = View.VISIBLE
                        bottomSheetScrollView?.scrollTo(0, 0)
                        showSubOptions()
                    }
                }
                slideOffset > 0.5 -> { // Hidding
                    if (mSearchbar?.isVisible == true) {
                        mSearchbar?.setHidden()
                    }
                    if (mToolbar?.visibility == View.VISIBLE) {
                        mToolbar?.visibility = View.GONE
                    }
                }
                else -> { // Visible
                    if (mSearchbar?.isVisible == false) {
                        mSearchbar?.setVisible()
                        bottomSheetScrollView?.scrollTo(0, 0)
                        hideSubOptions()
                    }
                }
            }
        }

        // Only records the expansion; the collapse callback below reacts to it.
        override fun onPanelExpanded(panel: View) {
            mSlidingUpPanelWasExpanded = true
        }

        // Recentres the camera only when the panel had been expanded; in recap and estimation it
        // also scrolls the form back to the top and recentres a second time.
        override fun onPanelCollapsed(panel: View) {
            if (mSlidingUpPanelWasExpanded) {
                mSlidingUpPanelWasExpanded = false
                newCameraCenter()

                if (Companion.PANEL_CURRENT_PHASE == PANEL_PHASE_RECAP || Companion.PANEL_CURRENT_PHASE == PANEL_PHASE_ESTIMATION) {
                    bottomSheetScrollView?.scrollTo(0,0)
                    newCameraCenter()
                }
            }
        }

        override fun onPanelAnchored(panel: View) {}

        // When expanded, the card fills the panel with square corners and no margins. Otherwise it
        // gets 10 radius, 8 elevation and 8dp margins on every side.
        override fun onPanelExpandedStateY(view: View, expanded: Boolean) {
            if (expanded) {
                bottomSheet?.radius = 0.0f
                bottomSheet?.layoutParams?.let {
                    val params = it as ViewGroup.MarginLayoutParams
                    params.setMargins(0,0,0,0)
                }
                bottomSheet?.requestLayout()
            } else {
                bottomSheet?.radius = 10.0f
                bottomSheet?.cardElevation = 8.0f
                bottomSheet?.layoutParams?.let {
                    val params = it as ViewGroup.MarginLayoutParams
                    params.setMargins(context!!.convertDpToPx(8f).toInt(), context!!.convertDpToPx(8f).toInt(), context!!.convertDpToPx(8f).toInt(), context!!.convertDpToPx(8f).toInt())
                }
                bottomSheet?.requestLayout()
            }
        }

        override fun onPanelCollapsedStateY(view: View, b: Boolean) {}

        override fun onPanelHiddenExecuted(view: View, interpolator: Interpolator, i: Int) {

        }

        override fun onPanelShownExecuted(view: View, interpolator: Interpolator, i: Int) {

        }

        override fun onPanelHidden(view: View) {}

        override fun onPanelLayout(view: View, panelState: SlidingUpPanelLayout.PanelState) {}
    }

    /**
     * Listener attached by setPendingTripUI for the trip card: it swaps the drawer icon, recentres
     * when the panel gets anchored or leaves that state, and animates the card's margins and
     * headers.
     */
    private val mPanelTaxiListener: SlidingUpPanelLayout.PanelSlideListener = object : PanelStateListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {

        }

        // super runs PanelStateListener's dispatch first, so onPanelExpanded,
        // onPanelExpandedStateY and the other state callbacks fire before the icon animation
        // chosen here.
        override fun onPanelStateChanged(
            panel: View, previousState: SlidingUpPanelLayout.PanelState,
            newState: SlidingUpPanelLayout.PanelState
        ) {
            super.onPanelStateChanged(panel, previousState, newState)
            when (newState) {
                SlidingUpPanelLayout.PanelState.EXPANDED -> animateDrawerIconToBackIcon(true)
                SlidingUpPanelLayout.PanelState.COLLAPSED, SlidingUpPanelLayout.PanelState.DRAGGING -> {
                    animateDrawerIconToBackIcon(false)
                }
                else -> {
                }
            }
        }

        override fun onPanelExpanded(panel: View) {
            mSlidingUpPanelWasExpanded = true
        }

        // Recentres only when the panel was anchored before this collapse, then forgets the
        // anchored state.
        override fun onPanelCollapsed(panel: View) {
            if (mSlidingUpPanelAnchored) {
                mSlidingUpPanelAnchored = false
                newCameraCenter()
            }
        }

        // Marks the anchored state that newCameraCenter reads, drops any earlier expanded flag and
        // recentres.
        override fun onPanelAnchored(panel: View) {
            mSlidingUpPanelAnchored = true

            if (mSlidingUpPanelWasExpanded) {
                mSlidingUpPanelWasExpanded = false
            }

            newCameraCenter()
        }

        // The cast assumes the card's parent is a FrameLayout. Expanding animates all margins from
        // the current top margin to 0, removes radius and elevation, reveals the green header once
        // a taxi is found or the accent one before, and hides the title; collapsing reverses this
        // towards 8 dp margins and a 10 dp radius.
        override fun onPanelExpandedStateY(view: View, expanded: Boolean) {
            val layoutParams = bottomSheetTaxi?.layoutParams as FrameLayout.LayoutParams

            val backgroundGreen = mToolbar?.findViewById<FrameLayout>(R.id.bg_color_reveal_green)
            val backgroundAccent = mToolbar?.findViewById<FrameLayout>(R.id.bg_color_reveal_accent)

            val animator: ValueAnimator = if (expanded) {
                val shadowCloseValue = ValueAnimator.ofInt(layoutParams.topMargin, 0)
                bottomSheetTaxi?.radius = 0.0f
                bottomSheetTaxi?.cardElevation = 0.0f

                if (mTaxiFound) {
                    backgroundAccent?.visibility = View.INVISIBLE
                    Utils.revealView(backgroundGreen)
                } else {
                    Utils.revealView(backgroundAccent)
                }

                hideToolbarTitle()

                shadowCloseValue
            } else {
                val shadowOpenValue = ValueAnimator.ofInt(layoutParams.topMargin, Utils.convertDpToPixel(8, Variables.BASE_ACTIVITY))
                bottomSheetTaxi?.radius = Utils.convertDpToPixel(10, Variables.BASE_ACTIVITY).toFloat()
                bottomSheetTaxi?.cardElevation = 8.0f

                if (mTaxiFound) {
                    backgroundAccent?.visibility = View.INVISIBLE
                    Utils.unrevealView(backgroundGreen)
                } else {
                    Utils.unrevealView(backgroundAccent)
                }

                showToolbarTitle()

                shadowOpenValue
            }

            // The single animated value drives all four margins, so they all end equal whatever
            // they were before the animation.
            animator.addUpdateListener {
                val parameters = bottomSheetTaxi?.layoutParams as FrameLayout.LayoutParams
                parameters.topMargin = it.animatedValue as Int
                parameters.leftMargin = it.animatedValue as Int
                parameters.rightMargin = it.animatedValue as Int
                parameters.bottomMargin = it.animatedValue as Int
                bottomSheetTaxi?.requestLayout()
            }

            animator.duration = 250
            animator.start()

            bottomSheetTaxi?.invalidate()
        }

        override fun onPanelCollapsedStateY(view: View, b: Boolean) {}

        override fun onPanelHiddenExecuted(view: View, interpolator: Interpolator, i: Int) {

        }

        override fun onPanelShownExecuted(view: View, interpolator: Interpolator, i: Int) {

        }

        override fun onPanelHidden(view: View) {}

        override fun onPanelLayout(view: View, panelState: SlidingUpPanelLayout.PanelState) {}
    }

    /**
     * The panel keeps a list of listeners: setting one of the two panel listeners replaces the other.
     */
    private fun SlidingUpPanelLayout.setPanelSlideListener(listener: SlidingUpPanelLayout.PanelSlideListener) {
        // Both listeners from this class are removed before one is added, so whichever phase set
        // its listener last is the only one of the two attached.
        removePanelSlideListener(mPanelListener)
        removePanelSlideListener(mPanelTaxiListener)
        addPanelSlideListener(listener)
    }

    /**
     * Answer of PreAuthActivity, launched by resquestTrip for secure-mode card bookings. OK with a
     * non-empty hubId queues a CtRequestValidCb command for the activity's card-validation
     * manager; a missing hubId, missing data or any other result undoes the booking UI and shows
     * an error.
     */
    private var preAuthResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val data: Intent? = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                val hubId = data.getStringExtra("preAuthHubId")
                if (hubId.isNullOrEmpty()) {
                    Utils.loge(TAG, "Pré-auth résultat webview : hubId == null")
                    bookingErrorHappend()
                    showErrorToast(getString(R.string.error_try_later))
                } else {
                    val paymentData = ValidCbMessage()
                    paymentData.hubId = hubId
                    Variables.BASE_ACTIVITY.checkValidCbMgr.fromThreadCommands.add(Command(CommandType.CtRequestValidCb, paymentData))
                }
            } else {
                bookingErrorHappend()
                showErrorToast(getString(R.string.error_pre_auth))
            }
        }

    /**
     * Joins its own lifecycle as an observer and becomes the static instance; a toast warns on
     * every attach when the device has no Geocoder.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        //region LIFECYCLE
        // Add this fragment as an observer of its own lifecycle
        lifecycle.addObserver(this)
        mFragment = this
        //endregion

        // In case there is no Geocoder, notify the user.
        if (!Geocoder.isPresent()) {
            Toast.makeText(Variables.BASE_ACTIVITY, R.string.no_geocoder_available, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_command, container, false)
        // The search pager belongs to the view: a new view (the screen made again) gets its own.
        searchViewPager = null
        placesClient = BaseActivity.placesClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        // The map child fragment receives onCreate and onResume by hand before getMapAsync;
        // onMapReady comes later, so mMap stays null for the rest of this method.
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment?
        mapFragment?.onCreate(savedInstanceState)
        mapFragment?.onResume()
        mapFragment?.getMapAsync(this)

        // Both receivers post to the main looper, so geocoder answers update the views on the main
        // thread.
        mResultReceiver = AddressResultReceiver(Handler(Looper.getMainLooper()))
        mUpdateTripResultReceiver = UpdateTripAddressResultReceiver(Handler(Looper.getMainLooper()))

        // Restored before any view is set up, so the idle phase posted from onViewCreated already
        // knows whether a trip is alive.
        mOrderingState = BaseActivity.mPreferences.getInt("app_state", 0)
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

        // Every vehicle row is wired the same way: inner views looked up inside the row, the row
        // hidden until updateVehicles finds the type in the configuration, a default icon and
        // label, and a click that calls selectVehicleType with the type id, which toggles that
        // type.
        mTypeBerline = view.findViewById(R.id.car_type_berline)
        mTypeBerlineView = mTypeBerline?.findViewById(R.id.car_type)
        mTypeBerlineImage = mTypeBerline?.findViewById(R.id.car_type_img)
        mTypeBerlineText = mTypeBerline?.findViewById(R.id.car_type_txt)
        mTypeBerlineCheck = mTypeBerline?.findViewById(R.id.car_type_check)
        mTypeBerline?.visibility = View.GONE
        mTypeBerlineImage?.setImageResource(R.drawable.ic_type_berline)
        mTypeBerlineText?.setText(R.string.car_type_berline)
        mTypeBerline?.setOnClickListener{selectVehicleType(Variables.SPE.ID.VEHICLE.BERLINE)}

        mTypeBreak = view.findViewById(R.id.car_type_break)
        mTypeBreakView = mTypeBreak?.findViewById(R.id.car_type)
        mTypeBreakImage = mTypeBreak?.findViewById(R.id.car_type_img)
        mTypeBreakText = mTypeBreak?.findViewById(R.id.car_type_txt)
        mTypeBreakCheck = mTypeBreak?.findViewById(R.id.car_type_check)
        mTypeBreak?.visibility = View.GONE
        mTypeBreak?.setOnClickListener{selectVehicleType(Variables.SPE.ID.VEHICLE.BREAK)}
        mTypeBreakImage?.setImageResource(R.drawable.ic_type_break)
        mTypeBreakText?.setText(R.string.car_type_break)

        mTypeMonospace = view.findViewById(R.id.car_type_monospace)
        mTypeMonospaceView = mTypeMonospace?.findViewById(R.id.car_type)
        mTypeMonospaceImage = mTypeMonospace?.findViewById(R.id.car_type_img)
        mTypeMonospaceText = mTypeMonospace?.findViewById(R.id.car_type_txt)
        mTypeMonospaceCheck = mTypeMonospace?.findViewById(R.id.car_type_check)
        mTypeMonospace?.visibility = View.GONE
        mTypeMonospace?.setOnClickListener{selectVehicleType(Variables.SPE.ID.VEHICLE.MONOSPACE)}
        mTypeMonospaceImage?.setImageResource(R.drawable.ic_type_mono)
        mTypeMonospaceText?.setText(R.string.car_type_mpv)

        mTypeVan = view.findViewById(R.id.car_type_van)
        mTypeVanView = mTypeVan?.findViewById(R.id.car_type)
        mTypeVanImage = mTypeVan?.findViewById(R.id.car_type_img)
        mTypeVanText = mTypeVan?.findViewById(R.id.car_type_txt)
        mTypeVanCheck = mTypeVan?.findViewById(R.id.car_type_check)
        mTypeVan?.visibility = View.GONE
        mTypeVan?.setOnClickListener{selectVehicleType(Variables.SPE.ID.VEHICLE.VAN)}
        mTypeVanImage?.setImageResource(R.drawable.ic_type_van)
        mTypeVanText?.setText(R.string.car_type_van)

        mTypePmr = view.findViewById(R.id.car_type_pmr)
        mTypePmrView = mTypePmr?.findViewById(R.id.car_type)
        mTypePmrImage = mTypePmr?.findViewById(R.id.car_type_img)
        mTypePmrText = mTypePmr?.findViewById(R.id.car_type_txt)
        mTypePmrCheck = mTypePmr?.findViewById(R.id.car_type_check)
        mTypePmr?.visibility = View.GONE
        mTypePmr?.setOnClickListener{selectVehicleType(Variables.SPE.ID.VEHICLE.PMR)}
        mTypePmrImage?.setImageResource(R.drawable.ic_type_pmr)
        mTypePmrText?.setText(R.string.car_type_pmr)

        mTypeGreen = view.findViewById(R.id.car_type_green)
        mTypeGreenView = mTypeGreen?.findViewById(R.id.car_type)
        mTypeGreenImage = mTypeGreen?.findViewById(R.id.car_type_img)
        mTypeGreenText = mTypeGreen?.findViewById(R.id.car_type_txt)
        mTypeGreenCheck = mTypeGreen?.findViewById(R.id.car_type_check)
        mTypeGreen?.visibility = View.GONE
        mTypeGreen?.setOnClickListener{selectVehicleType(Variables.SPE.ID.VEHICLE.GREEN)}
        // The green type reuses the berline icon and additionally shows the green badge inside its
        // row.
        mTypeGreenImage?.setImageResource(R.drawable.ic_type_berline)
        mTypeGreenText?.setText(R.string.car_type_green)
        mTypeGreen?.findViewById<ImageView>(R.id.green_img)?.visibility = View.VISIBLE

        // Every payment row follows one pattern: checkSelectedPayment applies the choice or shows
        // a blocked-payment toast, then the price is asked again when a destination marker exists.
        mPaymentMethod = view.findViewById(R.id.payment_method)
        mPaymentMethod?.setOnClickListener{
            checkSelectedPayment(PAYMENT_BORD)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentMethodImage = view.findViewById(R.id.payment_method_image)
        mPaymentMethodText = view.findViewById(R.id.payment_method_text)
        mPaymentEspeces = view.findViewById(R.id.payment_especes)
        mPaymentEspeces?.setOnClickListener{
            checkSelectedPayment(PAYMENT_ESPECES)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentEspecesImage = view.findViewById(R.id.payment_especes_image)
        mPaymentEspecesText = view.findViewById(R.id.payment_especes_text)
        mPaymentCbOnBoard = view.findViewById(R.id.payment_cb_onboard)
        mPaymentCbOnBoard?.setOnClickListener{
            checkSelectedPayment(PAYMENT_CB_ONBOARD)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentCbOnBoardImage = view.findViewById(R.id.payment_cb_onboard_image)
        mPaymentCbOnBoardText = view.findViewById(R.id.payment_cb_onboard_text)
        mPaymentAmex = view.findViewById(R.id.payment_amex)
        mPaymentAmex?.setOnClickListener{
            checkSelectedPayment(PAYMENT_AMEX)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentAmexImage = view.findViewById(R.id.payment_amex_image)
        mPaymentAmexText = view.findViewById(R.id.payment_amex_text)
        mPaymentMethodCC = view.findViewById(R.id.payment_method_cc)
        mPaymentMethodCC?.setOnClickListener{
            checkSelectedPayment(PAYMENT_CB_IN_APP)
            if(mEndMarker != null){
                showPrice()
            }
        }
        mPaymentMethodCCImage = view.findViewById(R.id.payment_method_cc_image)
        mPaymentMethodCCText = view.findViewById(R.id.payment_method_cc_text)
        mPaymentMethodEnCompte = view.findViewById(R.id.payment_method_en_compte)
        mPaymentMethodEnCompte?.setOnClickListener{
            checkSelectedPayment(PAYMENT_EN_COMPTE)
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
        // setFabVisible starts the button from zero size and grows it back in.
        if(mFab != null) {
            setFabVisible(mFab, true)
        }

        /** Récup la search bar et ses élements **/
        mDestinationView = Variables.BASE_ACTIVITY.findViewById(R.id.search_bar_expanded)
        // The search bar, its address fields and progress views belong to the activity layout, so
        // they outlive this fragment's view.
        mSearchbar = Searchbar(this, Variables.BASE_ACTIVITY.findViewById(R.id.search_bar))
        mSearchbar!!.setAdresses(Variables.BASE_ACTIVITY.findViewById(R.id.depart), Variables.BASE_ACTIVITY.findViewById(R.id.arrivee))
        mSearchbar?.setProgresses(Variables.BASE_ACTIVITY.findViewById(R.id.progress_start), Variables.BASE_ACTIVITY.findViewById(R.id.progress_end))

        /** Récup la custom msg et un listener au bouton close **/
        mCustomMsg = Variables.BASE_ACTIVITY.findViewById(R.id.custom_message_base)
        mCustomMsgClose = mCustomMsg?.findViewById(R.id.close)
        // Closing the information card stores the choice in prefs, so later
        // changeInfoMsgVisibility(true) calls keep it hidden.
        mCustomMsgClose?.setOnClickListener {
            prefs.setDisplayInfoMessage(false)
            changeInfoMsgVisibility(false)
        }

        noCoverage = view.findViewById(R.id.text_no_coverage)
        noCoverage?.text = getString(R.string.no_coverage, getString(R.string.app_name))

        mAvailableCompaniesLayout = view.findViewById(R.id.header_available_companies)
        mAvailableCompaniesText = view.findViewById(R.id.header_available_companies_text)

        mCodePromoLayout = view.findViewById(R.id.codepromo_layout)
        mCodePromoSaisieLayout = view.findViewById(R.id.codepromo_saisie_layout)
        mCodePromoText = view.findViewById(R.id.codepromo_txt)
        // N'accepte que les majuscules et les chiffres
        mCodePromoText.setFilters(arrayOf<InputFilter>(InputFilter { source, _, _, _, _, _ ->
            val pattern = Regex("[A-Z0-9]+")
            // Rejects a whole inserted chunk unless it is made only of A-Z and 0-9: typing 'a'
            // inserts nothing, pasting 'AB12' goes in whole; an empty source, as in a deletion,
            // always passes.
            return@InputFilter if (source == null || source.isEmpty() || pattern.matches(source)) {
                source
            } else { "" }
        }))
        mCodePromoText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Clears the error once the length is within 8 to 15, the same range the add
                // button checks.
                if (editable != null && 8 <= editable.length && editable.length < 16) {
                    mCodePromoText.error = null
                }
            }
        })
        mCodePromoAddBtn = view.findViewById(R.id.codepromo_add_btn)
        mCodePromoChip = view.findViewById(R.id.codepromo_chip)

        mCodePromoChip.setOnCloseIconClickListener {
            this.reinitCodePromo()
        }

        mCodePromoAddBtn.setOnClickListener {
            val text = mCodePromoText.text.toString()
            // 'ABCD1234' (8 characters) becomes the chip; 'ABC123' (6 characters) or any text of
            // 16 characters or more shows the error instead and keeps the field.
            if(8 <= text.length && text.length < 16
                && Regex("^[A-Z0-9]*$").matches(text)
            ) {
                this.setCodePromo(text)
            } else {
                mCodePromoText.error = "Entrez entre 8 et 15 caractères et uniquement des lettres majuscules et des chiffres"
            }
        }

        // Guesses the soft keyboard from the window frame: if the visible height is more than 15%
        // short of the root height, the keyboard is taken as open. On a 2000 px root with a 1600
        // px frame the gap is 400, above 300, so the order layout hides; isKeyboardVisible makes
        // each change act once, and nothing happens while displayOrderBtn is false.
        view.getViewTreeObserver().addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            private var isKeyboardVisible = false

            override fun onGlobalLayout() {
                Utils.logd("CommandFragment", "[KEYBOARD] onGlobalLayout | displayOrderBtn : $displayOrderBtn")
                if(displayOrderBtn) {
                    val r = Rect()
                    view.getWindowVisibleDisplayFrame(r)
                    val screenHeight = view.rootView.height
                    val keypadHeight = screenHeight - r.height()

                    // Default threshold for soft keyboard visibility
                    Utils.logd("CommandFragment", "[KEYBOARD] heightDifference : $keypadHeight | reference height : ${screenHeight*0.15}")
                    when {
                        keypadHeight > screenHeight * 0.15 -> { // Keyboard is showing
                            if (!isKeyboardVisible) {
                                orderLayout?.visibility = View.GONE
                                isKeyboardVisible = true
                            }
                        }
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

    // Listens for every scroll down / scroll up event
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Marks the options header selected while the scroll view can still scroll up, that is
        // whenever the form is not at its top.
        val onScrollChangedListener: () -> Unit = {
            if (subOptionsLayout != null) { subOptionsLayout?.isSelected = bottomSheetScrollView?.canScrollVertically(-1) ?: false }
        }

        bottomSheetScrollView?.setOnTouchListener(
            object : View.OnTouchListener {
                private var observer: ViewTreeObserver? = null

                // The scroll listener is attached lazily on the first touch, and attached again to
                // the new observer when the old one is no longer alive; returning false leaves
                // every touch to the scroll view itself.
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (observer == null) {
                        observer = bottomSheetScrollView?.viewTreeObserver
                        observer?.addOnScrollChangedListener                    { onScrollChangedListener() }
                    }
                    else if (!observer!!.isAlive) {
                        observer?.removeOnScrollChangedListener                 { onScrollChangedListener() }
                        observer = bottomSheetScrollView?.viewTreeObserver
                        observer?.addOnScrollChangedListener                    { onScrollChangedListener() }
                    }
                    return false
                }
            }
        )
        mDatabase               = SqlDatabase.getInstance(requireContext())
        initClickListeners()
        searchAddressResultReceiver         = SearchAddressResultReceiver(Handler(Looper.getMainLooper()))
        logw("CommandFragment", "onCreateView() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")

        // backToIdlePhase posts its work, so the calls below, including the login check, run first
        // and the idle layout with reinitTripInterface is applied afterwards.
        backToIdlePhase()
        setPassengers(getString(R.string.unavailable))
        selectVehicleType(null)
        // The order buttons are looked up in the whole fragment view, not only inside the sheet.
        bottomSheetActions(requireView())

        // Logged-out users get the activity's logged-out layout. Logged-in users re-run the login
        // matching prefs.ssoType: "0" and "1" call their LoginActivity helpers, "2" does nothing,
        // and any other value falls back to the logged-out layout.
        if (!prefs.loggedIn) {
            Variables.BASE_ACTIVITY.setNotLoggedInLayout()
        } else {
            when (prefs.ssoType) {
                "0" -> {
                    LoginActivity.loginRequest(activity, true)
                }
                "2" -> {
                }
                "1" -> {
                    LoginActivity.loginWithFacebook()
                }
                else -> Variables.BASE_ACTIVITY.setNotLoggedInLayout()
            }
        }
    }

    /**
     * Runs once the map exists: it applies gestures, style, padding and the saved camera position,
     * starts the radar in idle, wires marker dragging and the map state listener, and checks GPS
     * when location permission allows.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        Utils.logd("CommandFragment", "onMapReady()")
        this.mMap = googleMap
        // Does nothing without both location permissions.
        setMyLocation(true)
        this.mMap?.uiSettings?.isMyLocationButtonEnabled = false
        this.mMap?.uiSettings?.isRotateGesturesEnabled = false
        this.mMap?.uiSettings?.isMapToolbarEnabled = false
        this.mMap?.uiSettings?.isTiltGesturesEnabled = false
        this.mMap?.setMaxZoomPreference(19f)

        val context = context
        if (context != null) {
            this.mMap?.setMapStyle(MapUtils.getMapStyle(resources, context))
        }
        // Padding before any trip: logged out 24 dp top and 84 dp bottom, idle 88 dp for both,
        // each plus the 4 dp setMapPadding adds on every side.
        if (!prefs.loggedIn) {
            setMapPadding(0, 24, 0, dp2px(84.0))
        } else if (PANEL_CURRENT_PHASE == PANEL_PHASE_IDLE) {
            setMapPadding(0, 88, 0, dp2px(88.0))
        }

        val lastLat = BaseActivity.mPreferences.getDouble(Variables.MY_LOCATION.LAST_POS_LAT, 0.0)
        val lastLng = BaseActivity.mPreferences.getDouble(Variables.MY_LOCATION.LAST_POS_LNG, 0.0)
        val coord = LatLng(lastLat, lastLng)
        val cameraPosition: CameraPosition
        // The saved position is used at the default zoom only when both coordinates are non-zero;
        // otherwise the same point, possibly (0, 0), is shown at zoom 6.
        if (lastLat != 0.0 && lastLng != 0.0) {
            cameraPosition = CameraPosition.Builder().target(coord).zoom(Variables.DEFAULT_MAP_ZOOM).build()
        } else {
            cameraPosition = CameraPosition.Builder().target(coord).zoom(6f).build()
        }
        this.mMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // The radar thread only runs in the idle phase; the recap and estimation phases stop it.
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_IDLE) {
            runRadarThread()
        }

        // Markers are told apart by title, which setStartMarker and setEndMarker take from the
        // start and dest strings. Drag start forgets the matching place in the search bar; drag
        // end shows its progress and reverse-geocodes the new position.
        this.mMap?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
                if (mStartMarker != null && marker.title == mStartMarker!!.title) {
                    if (mSearchbar != null)
                        mSearchbar!!.resetStartPlace()
                }
                if (mEndMarker != null && marker.title == mEndMarker!!.title) {

                    if (mSearchbar != null)
                        mSearchbar!!.resetEndPlace()
                }
            }

            override fun onMarkerDrag(marker: Marker) {}
            override fun onMarkerDragEnd(marker: Marker) {
                var isFirst = true
                if (mStartMarker != null && marker.title == mStartMarker?.title) {
                    if (mSearchbar != null)
                        mSearchbar!!.setDepartProgressVisible()
                }
                if (mEndMarker != null && marker.title == mEndMarker?.title) {
                    isFirst = false
                    if (mSearchbar != null)
                        mSearchbar!!.setArriveeProgressVisible()
                }

                Utils.logd(
                    "CommandFragment", "[GEOCODER] Récupération adresse geocoder suite déplacement maker ${
                        if (isFirst) "départ" else "arrivée"
                    } en phase de commande"
                )
                // isFirst tells the receiver which side to fill: it stays true unless the dragged
                // marker is the destination.
                GeocoderBridge.INSTANCE.getFromLocation(
                    requireContext(),
                    mResultReceiver,
                    PlaceModel(marker.position.latitude, marker.position.longitude),
                    isFirst,
                    true
                )

            }
        })

        // Requires mMap and mapFragment, both set by now.
        setMapStateListener()


        // Only when neither fine nor coarse location is granted is FAB_POSITION_CLICKED raised
        // instead; with either one granted, checkGPS runs.
        if (ActivityCompat.checkSelfPermission(
                Variables.BASE_ACTIVITY,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                Variables.BASE_ACTIVITY,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Variables.FAB_POSITION_CLICKED = true
            Utils.logd(
                "CommandFragment",
                "FAB_POSITION_CLICKED = " + Variables.FAB_POSITION_CLICKED
            )
        } else {
            checkGPS(Variables.BASE_ACTIVITY)
        }

    }

    /**
     * Clears GONE_ACTIVATE_LOCATION and marks the screen as in front for other classes reading
     * IN_MAIN_APP.
     */
    override fun onResume() {
        super.onResume()
        logw("CommandFragment","onResume")
        if(Variables.GONE_ACTIVATE_LOCATION)
        {
            Variables.GONE_ACTIVATE_LOCATION=false
        }
        IN_MAIN_APP=true
    }

    override fun onPause() {
        super.onPause()
        logw("CommandFragment","onPause")
        IN_MAIN_APP=false
    }

    /**
     * Both threads live in MainApplication rather than in the fragment, so they are stopped here
     * with shutdown commands.
     */
    override fun onDestroy() {
        super.onDestroy()
        logw("CommandFragment","onDestroy")
        stopRadarThread()
        stopCheckCommingTripsState()
    }

    override fun onDetach() {
        super.onDetach()

        //region LIFECYCLE
        // Remove this fragment from the lifecycle observers
        lifecycle.removeObserver(this)
        //endregion
    }

    /**
     * Wires the click handlers that stay the same in every phase; handlers that change per phase,
     * such as the toolbar back button, are set in setPendingTripUI and bottomSheetActions.
     */
    private fun initClickListeners() {
        mFab?.setOnClickListener {
            if(!Utils.hasLocationPermission(Variables.BASE_ACTIVITY)) {
                Variables.FAB_POSITION_CLICKED = true
            }
            else {
                checkGPS(Variables.BASE_ACTIVITY)
            }
        }
        backAddressBtn?.setOnClickListener {
            closeAddressSearch()
        }
        clearAddressBtn?.setOnClickListener {
            mAddressEditText?.text?.clear()
        }
        headResaLayout?.setOnClickListener {
            // The date dialog opens on the chosen pickup time, or on now for an immediate order.
            val ts = if(mDateTime==0L) Utils.getCurrentTimestamp() else mDateTime
            val dateSelectDialog = DateSelectDialog.newInstance(ts)
            dateSelectDialog.show(Variables.BASE_ACTIVITY.supportFragmentManager, "DateSelectDialog")
        }
        bottomSheetTaxiEnd?.setOnClickListener {
            endTrip()
        }
        passengersLayout?.setOnClickListener {

            // One menu item per passenger label; the pick is matched back by label, so if two
            // specs share a label the first one in the configuration is used.
            val popup = PopupMenu(Variables.BASE_ACTIVITY,passengersTV!!)

            ConfigData.currentCompanyConfig.passengers.forEach {
                popup.menu.add(it.label)
            }

            popup.setOnMenuItemClickListener { item ->

                specifPassengers = getSpePassengersFromText(item.title.toString())
                setPassengers(item.title.toString())
                false
            }

            popup.show()
        }
        // Toggles the panel: expanded collapses, any other state expands.
        subOptionsLayout?.setOnClickListener {
            if(mSlidingLayout?.panelState==PanelState.EXPANDED) {
                mSlidingLayout?.panelState = PanelState.COLLAPSED
            }
            else {
                mSlidingLayout?.panelState = PanelState.EXPANDED
            }
        }
        orderLayout?.setOnClickListener {
            // Ordering can only start from the recap or estimation phase; the button does nothing
            // elsewhere.
            if(PANEL_CURRENT_PHASE==PANEL_PHASE_RECAP || PANEL_CURRENT_PHASE==PANEL_PHASE_ESTIMATION)
                tripPreCheck()
        }

        // Asks for confirmation before cancelling. With a stored current trip the cancellation is
        // logged to analytics and sent as a GET to the booking delete endpoint; with none, the
        // local trip, alerts and state are cleared at once and the screen returns to idle.
        bottomSheetTaxiCancel?.setOnClickListener {

            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(Variables.BASE_ACTIVITY, R.style.AlertDialogMaterialTheme))
            val inflater: LayoutInflater? =
                Variables.BASE_ACTIVITY.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            if(inflater != null) {
                val dialogView: View = inflater.inflate(R.layout.dialog_cancel_trip, null)
                builder.setView(dialogView)

                val dialog = builder.create()

                dialog.show()

                val buttonCancel: Button = dialogView.findViewById(R.id.button_cancel)
                buttonCancel.setOnClickListener {
                    dialog.dismiss()
                }

                val action: Button = dialogView.findViewById(R.id.button_action)
                action.setOnClickListener {

                    val currentTrip = BaseActivity.mPreferences.getString("current_trip", "")
                    if(currentTrip != "") {
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Main")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Annulation de la course $currentTrip")
                        mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

                        val r = Network.Builder.get(URL.BOOKING.endpoint + "/" + currentTrip + URL.BOOKING_DELETE.endpoint)
                            .setTag(UrlTag.BOOKING_DELETE)
                            .addHeaders("Authorization", "Basic " + Network.authStr)
                        // this is the fragment here, since a lambda has no receiver of its own;
                        // CancelTripListener handles the server's answer.
                        Network.request(r).getAsJSONObject(CancelTripListener(this))
                    }
                    else {
                        // Without a server trip the same reset as finishTrip runs directly: local
                        // row, progress, state, alerts and then the posted idle phase.
                        mDatabase?.deleteCurrentTrip(null)
                        this.goneProgressBar()
                        mOrderingState = 0
                        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
                        AlertHelper.get().cancelAll()
                        removeTaxiAndBackToIdlePhase()
                    }
                    // Dismissed in both branches right away; the server response arrives later
                    // through CancelTripListener.
                    dialog.dismiss()
                }
            }
        }
        // Menu titles are company and city joined with no separator, so "X" and "Y" give "XY"; the
        // pick stores the id of the first address whose joined text matches, or "-1" if none does.
        // Nothing opens while the address list is empty.
        paymentAddressLayout?.setOnClickListener {

            if(Variables.ADDRESSES.size>0) {
                val popup = PopupMenu(Variables.BASE_ACTIVITY,mPaymentAddressText!!)
                for(kk in 0 until Variables.ADDRESSES.size)
                    popup.menu.add(Variables.ADDRESSES[kk].company + Variables.ADDRESSES[kk].city)

                popup.setOnMenuItemClickListener { item ->

                    mPaymentAddressText?.text = item.title
                    for(aModel in Variables.ADDRESSES) {
                        if((aModel.company + aModel.city).contentEquals(item.title)) {
                            BaseActivity.mPreferences.edit().putString("address",aModel.id).apply()
                            mAddressSelected = aModel
                            return@setOnMenuItemClickListener false
                        }
                    }

                    BaseActivity.mPreferences.edit().putString("address", "-1").apply()
                    false
                }

                popup.show()
            }
        }
    }

    /**
     * Expanded form: the header switches to the fewer-options text and the payment and company
     * headers hide.
     */
    private fun showSubOptions() {
        subOptionsTV?.text = getString(R.string.less_options_libelle)
        headerPaymentLayout?.visibility = View.GONE
        mAvailableCompaniesLayout?.visibility = View.GONE
    }

    /**
     * Collapsed form: restores the payment header, and the companies header only under national
     * coverage.
     */
    private fun hideSubOptions() {
        subOptionsTV?.text = getString(R.string.more_options_libelle)
        headerPaymentLayout?.visibility = View.VISIBLE
        updateCompaniesLayout()
    }

    /**
     * Acts only on a visible layout. displayOrderBtn goes false first so the keyboard listener
     * stops restoring it; with animation the fade starts and visibility becomes GONE within the
     * same call.
     */
    private fun hideOrderLayout(withAnimation: Boolean?) {
        if(orderLayout != null && orderLayout!!.visibility == View.VISIBLE) {

            displayOrderBtn = false

            if(withAnimation == true) {
                val anim = AnimationUtils.loadAnimation(MainApplication.instance!!.applicationContext, R.anim.fade_out)

                try {
                    orderLayout?.startAnimation(anim)
                }
                catch (ex: Exception) {
                    Utils.loge("CommandFragment", "hideOrderLayout error : " + ex.message)
                }

                orderLayout?.visibility = View.GONE
            }
            else {
                orderLayout?.visibility = View.GONE
            }
        }
    }

    /**
     * Acts only on a GONE layout, yet the text is replaced in every case; displayOrderBtn goes
     * true so the keyboard listener hides the button while typing.
     */
    private fun showOrderLayout(txt: Int?, withAnimation: Boolean = true) {
        if(orderLayout != null && orderLayout!!.visibility == View.GONE) {

            displayOrderBtn = true

            if(withAnimation) {
                orderLayout?.visibility = View.VISIBLE

                val anim = AnimationUtils.loadAnimation(MainApplication.instance!!.applicationContext, R.anim.fade_in)

                try {
                    orderLayout?.startAnimation(anim)
                }
                catch (ex: Exception) {
                    Utils.loge("CommandFragment", "showOrderLayout error : " + ex.message)
                }
            }
            else {
                orderLayout?.visibility = View.VISIBLE
            }
        }

        if(txt!=null)
            orderTV?.text = getString(txt)
    }

    /**
     * Sums the measured heights of the header parts plus 12 dp, so it must run after layout, which
     * is why callers post it. Only the reservation header is checked for visibility; the other
     * parts add whatever height they report. Example: 100 + 60 + 40 + 48 + 56 + 64 + 0 = 368 px,
     * plus 12 dp (24 px at density 2), gives a 392 px panel.
     */
    fun refreshPanelHeight() {
        var h = 0
        val hh = headResaLayout

        if(hh != null && hh.visibility == View.VISIBLE) {
            h += hh.height
        }
        h += if(bottomsheetHeadLayout != null) bottomsheetHeadLayout!!.height else 0
        h += if(priceLayout != null) priceLayout!!.height else 0
        h += if(mAvailableCompaniesLayout != null) mAvailableCompaniesLayout!!.height else 0
        h += if(subOptionsLayout != null) subOptionsLayout!!.height else 0
        h += if(headerPaymentLayout != null) headerPaymentLayout!!.height else 0
        h += if(orderLayout != null) orderLayout!!.height else 0
        h += if(bottomsheetProgress != null) bottomsheetProgress!!.height else 0

        h += Utils.convertDpToPixel(12, MainApplication.instance!!.applicationContext)

        mSlidingLayout?.panelHeight = h

        newCameraCenter()
    }

    fun setPanelState(state: PanelState) {
        mSlidingLayout?.panelState = state
    }

    fun getPanelState(): PanelState? {
        return mSlidingLayout?.panelState
    }

    private fun goneProgressBar() {
        bottomsheetProgress?.visibility = View.GONE
    }

    // FIREBASE
    private fun getRegId() {
        // Fetches the messaging token, stores it as "regId" and sends it with TokenFcmRequest; a
        // failed task is logged and nothing is stored.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (!it.isSuccessful) {
                loge("CommandFragment", "FirebaseMessaging - get token - Impossible de récupérer le token : "+it.exception)
                return@addOnCompleteListener
            } else {
                val firebaseToken = it.result
                BaseActivity.mPreferences.edit().putString("regId", firebaseToken).apply()
                loge("CommandFragment", "FirebaseMessaging - get token - TOKEN reçu")
                TokenFcmRequest.updateTokenRequest(firebaseToken!!)
            }
        }
    }

    /** Get the specifics (availableCompanies, passengers, vehicles, payments, constraints) and refresh the form with them */
    private fun getSpecifics() {
        // getFormSpecifics runs on a plain thread; its Boolean decides on the UI thread whether
        // the form is rebuilt, and false leaves the form as it was. activity?.runOnUiThread drops
        // the update when the fragment is no longer attached.
        thread {
            val formSpecifics = ConfigRequest.getFormSpecifics()
            activity?.runOnUiThread {
                if (formSpecifics) {
                    // Companies, vehicles and passengers come first, then payments, which also
                    // select a default, then constraints, headers, the information card and the
                    // promo field; the card user is fetched last, and only when in-app card
                    // payment is enabled.
                    updateAvailableCompanies()
                    updateVehicles()
                    setDefaultPassengers()
                    updatePayments()
                    addConstraints()
                    updateDestHint()
                    updateCompaniesLayout()

                    updateInfoMsgText()
                    changeInfoMsgVisibility(true)
                    updateCodePromoVisibility()
                    if (prefs.akosCbEnabled) {
                        getAkoscbUser()
                    }
                }
            }
        }
    }

    /**
     * With no passenger options the unavailable text is shown and specifPassengers keeps its
     * previous value.
     */
    private fun setDefaultPassengers() {
        if (ConfigData.currentCompanyConfig.passengers.isNotEmpty()) {
            specifPassengers = ConfigData.currentCompanyConfig.passengers[0]
            setPassengers(specifPassengers!!.label)
        } else {
            setPassengers(getString(R.string.unavailable))
        }
    }

    /**
     * Unchecks the constraints on the shared configuration objects, which resquestTrip reads, then
     * rebuilds the grid from scratch.
     */
    private fun reinitConstraints() {
        for (c in ConfigData.currentCompanyConfig.constraints) {
            c.checked = false
        }

        constraintsRV?.adapter = null
        constraintsRV?.layoutManager = null
        addConstraints()

    }

    /**
     * Resets the order form to its defaults; runs on entering idle and after an accepted booking.
     */
    private fun reinitTripInterface() {
        reinitConstraints()
        selectVehicleType(null)
        setDefaultPassengers()

        reinitCodePromo()

        priceId = null
        commentTV?.text?.clear()
    }

    /** Save the favorites into the local database */
    private fun getFavorites() {
        // Called by launch only when the local database holds no favourite; each server entry is
        // added as a local place.
        logw("CommandFragment", "Récupération des favoris...")
        Network.request(
            Network.Builder.get(URL.FAVORITES).setTag(UrlTag.FAVORITES)
                .addHeaders("Authorization", "Basic ${Network.authStr}"))
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray) {
                    try {
                        for (i in 0 until response.length()) {
                            mDatabase?.addPlace(favorite(response.getJSONObject(i)))
                        }
                        loge("CommandFragment", "Favorites size : ${mDatabase?.allPlaces?.size}")
                    }
                    catch (e: Exception) { loge("CommandFragment", "ERREUR GET FAVORIS : Impossible de récupérer la liste des favoris") }
                }
                override fun onError(anError: ANError) { loge("CommandFragment", "ERREUR GET FAVORIS : Impossible de récupérer la liste des favoris") }
            })
    }

    /**
     * First passenger spec whose label equals text, or null when none does.
     */
    private fun getSpePassengersFromText(text: String): Spe.Value? {
        for (spePax in ConfigData.currentCompanyConfig.passengers) {
            if (spePax.label == text) {
                return spePax
            }
        }
        return null
    }

    /**
     * First configured vehicle with this id; specs without an id never match.
     */
    private fun getSpeVehicleFromId(id: Int): Spe.Value? {
        for (speVehicle in ConfigData.currentCompanyConfig.vehicles) {
            if (speVehicle.id == null || speVehicle.id != id) {
                continue
            } else {
                return speVehicle
            }
        }
        return null
    }

    /**
     * Sets the form label and the compact header text derived from it.
     */
    private fun setPassengers(text: String?) {
        passengersTV?.text = text
        mHeaderPassengersText?.text = Utils.getHeaderPassengerText(text)
    }

    /**
     * Without national coverage the card is left alone; with it, the card shows only when display
     * is true and the user has not closed it.
     */
    private fun changeInfoMsgVisibility(display: Boolean) {
        if (ConfigData.couvertureNationale) {
            if (display && prefs.displayInfoMessage && ConfigData.couvertureNationale) {  mCustomMsg?.visibility = View.VISIBLE }
            else                                                                           mCustomMsg?.visibility = View.GONE
        }

    }

    /**
     * Shows or hides the search bar and the information card together, for when another screen
     * covers this one or hands it back.
     */
    fun displayCommandFragment(display: Boolean) {
        if (display) {
            mSearchbar?.setVisible()
            changeInfoMsgVisibility(true)
        } else {
            mSearchbar?.fastHide()
            changeInfoMsgVisibility(false)
        }

    }

    /**
     * Called once the login state is known. Logged in: send the messaging token, load favourites
     * if the local database has none, offer the end-trip dialog for a saved last trip, refresh the
     * drawer, load the form configuration, and resume the current trip or start the trip-state
     * thread. Logged out: clear the map and hide the panel, search bar, toolbar and information
     * card.
     */
    fun launch() {
        logd("CommandFragment", "[LOGIN] launch()")


        if (prefs.loggedIn) {
            logd("CommandFragment", "[LOGIN] launch() | IS_LOGGED_IN = true")
            getRegId()

            val favoritesFromBDD = mDatabase?.allPlaces
            if (favoritesFromBDD != null && !favoritesFromBDD.isEmpty() && favoritesFromBDD.size != 0) {
                logd("CommandFragment", "La BDD locale contient des favoris, pas de récupération")
                logd("CommandFragment", "[FAVORIS] Liste des favoris sauvegardés : $favoritesFromBDD")
            } else {
                getFavorites()
            }
            // A non-empty "last_trip", as left by cancelTrip or reinitUIAfterError, brings up the
            // end-trip dialog.
            if ("" != BaseActivity.mPreferences.getString("last_trip", "")) {
                Variables.BASE_ACTIVITY.showEndTripDialog()
            }

            // The broadcast is restricted to this app's own package.
            val intent = Intent()
            intent.setPackage(requireContext().packageName)
            intent.action = "com.welremex.tessa.taxi_toulouse.updateDrawer"
            requireActivity().sendBroadcast(intent)

            mSearchbar?.setVisible()

            getSpecifics()
            val currentTipId: String? = BaseActivity.mPreferences.getString("current_trip", "")
            // Without a current trip, runCheckCommingTripsState writes the empty id back to
            // "current_trip" and only makes sure the thread runs.
            if (currentTipId != null && currentTipId != "") {
                followTrip(currentTipId, true)
            } else {
                runCheckCommingTripsState(false, "")
            }
        } else {
            logd("CommandFragment", "[LOGIN] launch() | IS_LOGGED_IN = false")

            // Logged out, the map and panel are frozen: crosshair hidden, map cleared, panel
            // hidden with no shadow and no dragging.
            crosshairBtn?.visibility = View.GONE
            crosshairShadow?.alpha = 0f

            mMap?.clear()

            bottomSheet?.visibility = View.GONE

            mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
            mSlidingLayout?.isTouchEnabled = false
            mSlidingLayout?.shadowHeight = 0
            mIsMapTouchEnabled = false

            mToolbar?.visibility = View.GONE
            mSearchbar?.setHidden()

            mSearchbar?.fastHide()

            changeInfoMsgVisibility(false)
        }
    }

    /**
     * Stores id as "current_trip" first, so an empty id clears it. A new
     * CheckCommingTripsStateThread starts only when none is alive, and addCommand is queued only
     * when asked for; start failures are logged rather than thrown.
     */
    private fun runCheckCommingTripsState(addCommand: Boolean?, id: String) {
        BaseActivity.mPreferences.edit().putString("current_trip", id).apply()
        try {
            if (MainApplication.instance?.checkCommingTripsStateThread != null &&  MainApplication.instance?.checkCommingTripsStateThread?.isAlive == true) {
                logw("CommandFragment", "CheckCommingTripsStateThread est déjà en cours d'exécution")
            } else {
                logw("CommandFragment", "Démarrage du thread CheckCommingTripsStateThread...")
                MainApplication.instance?.checkCommingTripsStateThread = CheckCommingTripsStateThread()
                MainApplication.instance?.checkCommingTripsStateThread?.start()
            }

            if (addCommand == true) {
                MainApplication.instance?.checkCommingTripsStateThread!!.addCommand()
            }
        } catch (e: IllegalStateException) { loge("CommandFragment", "Impossible de démarrer le thread CheckCommingTripsStateThread : CheckCommingTripsState est déjà en cours d'exécution")
        } catch (e: Exception)             { loge("CommandFragment", "Impossible de démarrer le thread CheckCommingTripsStateThread : ${e.message}") }
    }

    /**
     * At most one radar thread: an alive one is kept, a dead or missing one is replaced by a new
     * RadarThread.
     */
    internal fun runRadarThread() {
        try {
            if (MainApplication.instance?.radarThread != null && MainApplication.instance?.radarThread?.isAlive == true) {
                return
            }
            logw("CommandFragment", "Démarrage du thread radarThread...")
            MainApplication.instance?.radarThread = RadarThread()
            MainApplication.instance?.radarThread?.start()
        } catch (e: IllegalStateException) { loge("CommandFragment", "Impossible de démarrer le thread radarThread : radar est déjà en cours d'exécution")
        } catch (e: Exception)             { loge("CommandFragment", "Impossible de démarrer le thread radarThread : ${e.message}") }
    }

    // Envoie une demande radar au RadarThread s'il est actif
    fun requestRadarThread(inCommand: Boolean = false,
                                   placeModel: PlaceModel?=null
    ) {
        // Does nothing when the thread is missing or stopped; a failure while queueing is logged.
        try {
            if (MainApplication.getInstance()?.radarThread!=null &&
                MainApplication.getInstance()?.radarThread?.isAlive==true
            )
            {
                val radarMessage = RadarMessage()
                radarMessage.inCommand = inCommand
                radarMessage.placeModel = placeModel
                MainApplication.getInstance()?.radarThread?.requestRadar(radarMessage)
            }
        }catch (e:Exception)
        {
            loge("CommandFragment","requestRadarThread erreur : ${e.message}")
        }
    }

    /**
     * Queues CtShutdown; the thread stops when it reads the command, not when this returns.
     */
    fun stopCheckCommingTripsState()
    {
        // On arrête proprement
        MainApplication.getInstance()?.checkCommingTripsStateThread?.fromThreadCommands?.add(Command(CommandType.CtShutdown, null))
    }

    /**
     * Sends the same shutdown command, but only to an alive radar thread; a stopped or missing
     * thread is just logged.
     */
    fun stopRadarThread()
    {
        val radarThread = MainApplication.getInstance()?.radarThread
        if (radarThread!=null)
        {
            if (MainApplication.getInstance()?.radarThread?.isAlive == true) {
                logw("CommandFragment", "Arrêt du thread radarThread...")
                radarThread.fromThreadCommands.add(
                    Command(
                        CommandType.CtShutdown,
                        null
                    )
                )
            } else {
                loge("CommandFragment", "radarThread est déjà arrêté")
            }
        }else
            loge("CommandFragment","Impossible d'arrêter le thread radarThread, il n'existe pas")
    }

    /**
     * Loads the card-payment user, saves it and marks the app user as a card user only when
     * blocked is exactly false. Success and error both end in selectPaiementCbInApp(true, false),
     * which refreshes the card row without making card payment the selected method.
     */
    fun getAkoscbUser()
    {
        logd("CommandFragment", "[LOGIN] [AKOSCB] getAkoscbUser()")
        AkosCbRequest.getAkoscbUser(requireActivity(),object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                try {
                    // Gson maps the whole JSON object onto AkoscbUser; any parse error is logged
                    // and skips the rest, including the broadcast.
                    val akoscbUser = Gson().fromJson(response.toString(), AkoscbUser::class.java)
                    AkosCbRequest.saveAkoscbUser(akoscbUser)
                    if (akoscbUser.blocked == false)
                        AkosCbRequest.setAkosCBUser(true)
                    val intent = Intent()
                    intent.setPackage(requireContext().packageName)
                    intent.action = "com.welremex.tessa.taxi_toulouse.cards"
                    activity?.sendBroadcast(intent)
                    selectPaiementCbInApp(true,false)
                }catch (e: Exception)
                {
                    loge("CommandFragment","[LOGIN] [AKOSCB] Erreur Utilisateur AKOSCB : ${e.message}")
                }
            }

            override fun onError(anError: ANError) {
                loge("CommandFragment","[LOGIN] [AKOSCB] ERREUR Utilisateur AKOSCB : Impossible de récupérer les informations de l'utilisateur Akoscb")
                selectPaiementCbInApp(true,false)
            }
        })
    }

    /**
     * Needs both fine and coarse permission. A null last location changes nothing; otherwise the
     * position is saved, published in Variables.LOCATION, the camera flies there at the default
     * zoom and a radar request follows.
     */
    @SuppressLint("MissingPermission")
    private fun animateCamera() {
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location : Location? ->
                    location?.let {
                        logw("CommandFragment","animateCamera")
                        Variables.LOCATION=it
                        isFromSearch = false
                        BaseActivity.mPreferences.edit()
                            .putDouble(Variables.MY_LOCATION.LAST_POS_LAT,it.latitude)
                            .putDouble(Variables.MY_LOCATION.LAST_POS_LNG,it.longitude)
                            .apply()
                        val lastlat= it.latitude
                        val lastlng = it.longitude
                        val currentPosition = LatLng(lastlat, lastlng)
                        val cameraPosition = CameraPosition.Builder()
                            .target(currentPosition)
                            .zoom(Variables.DEFAULT_MAP_ZOOM)
                            .build()
                        mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

                        requestRadarThread()
                    }
                }
        }
    }

    /**
     * When the GPS provider is off, asks the settings client whether high-accuracy location can be
     * turned on; success moves the camera, a resolvable failure shows the system dialog through
     * the given activity, and other failures are logged. With GPS already on, the camera moves
     * directly.
     */
    fun checkGPS(activity: Activity)
    {
        logw("CommandFragment","checkGPS")
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Créer une requête de localisation
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 30000).apply {
                setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                setMinUpdateIntervalMillis(5000)
            }.build()

            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).apply {
                setAlwaysShow(true)
            }

            // Vérifier si les paramètres de localisation sont activés
            val settingsClient = LocationServices.getSettingsClient(activity)
            val task: Task<LocationSettingsResponse> = settingsClient.checkLocationSettings(builder.build())

            task.addOnSuccessListener { locationSettingsResponse ->
                logw("CommandFragment","checkGPS : Les paramètres de localisation sont validés.")
                animateCamera()
            }

            task.addOnFailureListener { exception ->
                when ((exception as ApiException).statusCode) {
                    CommonStatusCodes.RESOLUTION_REQUIRED -> {
                        // Les paramètres de localisation ne sont pas valides, essayer de résoudre le problème
                        loge("CommandFragment","Les paramètres de localisation ne sont pas validés. Tentative de mise à niveau des paramètres de localisation.")
                        try {
                            // Demander à l'utilisateur de résoudre le problème de localisation
                            val resolvableApiException = exception as ResolvableApiException
                            // REQUEST_CHECK_SETTINGS goes to the activity passed in, so the activity
                            // receives the result, not this fragment.
                            resolvableApiException.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS)
                            loge("CommandFragment","checkGPS : show dialog force GPS")
                        } catch (sendEx: IntentSender.SendIntentException) {
                            loge("CommandFragment","checkGPS : impossible d'exécuter la demande.")
                        }
                    }
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        // Les paramètres de localisation sont inadaptés et ne peuvent pas être résolus ici
                        loge("CommandFragment","Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
                    }
                }
            }
        } else {
            // Le GPS est activé, récupérer la dernière localisation
            animateCamera()
        }
    }

    private fun setAddressView(view:View){
        mAddressEditText = view.findViewById(R.id.edit_text_address)
        // Enter on key down hides the keyboard and searches the current text when it is non-empty;
        // the key is consumed either way, other keys pass through.
        mAddressEditText?.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Cacher le clavier
                val imm =
                    Variables.BASE_ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(mAddressEditText!!.windowToken, 0)
                if (mAddressEditText?.text!=null && mAddressEditText!!.text.isNotEmpty())
                    searchViewPager?.searchText(mAddressText!!)
                return@OnKeyListener true
            }
            false
        })

        mAddressEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            // Every change is kept in mAddressText; from three characters on, each change starts a
            // search, so "ab" searches nothing and "abc" does.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val text = charSequence.toString()
                mAddressText = text
                if (text.length>=3){
                    loge("CommandFragment", "searchText onTextChanged")
                    searchViewPager?.searchText(mAddressText!!)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        // Puts the cursor after any text already in the field.
        mAddressEditText?.setSelection(mAddressEditText?.length() ?: 0)
    }

    /**
     * Opens or closes the address search overlay. Opening sets the flag, builds the pager if
     * needed, slides the address layout and card in, focuses and raises the keyboard when the
     * card's slide ends, and hides the order button and information card. Closing can end the
     * place session, hides the keyboard, slides both out and makes each GONE when its animation
     * ends, then restores the search bar, information card and, in recap or estimation, the order
     * button.
     */
    fun setSearchAddress(setSearch:Boolean, endSession:Boolean=false){
        IS_SEARCHING_ADDRESS=setSearch
        if(setSearch){
            // The pager is built once per view and reused. The initial search with the current text runs
            // only when it is created. mAddressText is never set to null in this class, which
            // keeps the !! from throwing.
            if(searchViewPager==null){
                searchViewPager= SearchViewPager(this, requireView())
                loge("CommandFragment", "searchText setSearchAddress")
                searchViewPager?.searchText(mAddressText!!)

            }

            // Two separate animations: the address layout slides from the top and the card from
            // the bottom; only the card's end moves focus and shows the keyboard.
            var slideUp = AnimationUtils.loadAnimation(Variables.BASE_ACTIVITY, R.anim.item_slide_top_to_bottom)
            addressLayout?.visibility=View.VISIBLE
            addressLayout?.startAnimation(slideUp)

            slideUp = AnimationUtils.loadAnimation(Variables.BASE_ACTIVITY, R.anim.item_slide_bottom_to_top_100)
            slideUp.setAnimationListener(object : AnimationListener {

                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    addressLayout?.requestFocus()
                    val imm =
                        context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(addressLayout?.findFocus(), InputMethodManager.SHOW_IMPLICIT)
                }
            })
            cardViewWhat?.visibility=View.VISIBLE
            hideOrderLayout(true)
            changeInfoMsgVisibility(false)
            cardViewWhat?.startAnimation(slideUp)

        }else{
            if(endSession){
                loge("CommandFragment","Fin de la session, sessionToken mis à null")
                // Ending the session drops the places session token, so the next place lookup
                // starts a new session.
                Utils.setSessionToken(null)
            }

            val imm =
                Variables.BASE_ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(mAddressEditText?.windowToken, 0)

            var slideUp = AnimationUtils.loadAnimation(Variables.BASE_ACTIVITY, R.anim.item_slide_top_to_out)
            slideUp.setAnimationListener(object : AnimationListener {

                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    addressLayout?.visibility=View.GONE


                }
            })
            addressLayout?.startAnimation(slideUp)

            slideUp = AnimationUtils.loadAnimation(Variables.BASE_ACTIVITY, R.anim.item_slide_top_to_bottom_100)
            slideUp.setAnimationListener(object : AnimationListener {

                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {

                    cardViewWhat?.visibility=View.GONE


                }
            })
            cardViewWhat?.startAnimation(slideUp)

            mSearchbar?.setVisible()
            changeInfoMsgVisibility(true)
            if(PANEL_CURRENT_PHASE==PANEL_PHASE_RECAP || PANEL_CURRENT_PHASE==PANEL_PHASE_ESTIMATION){
                showOrderLayout(null,true)
            }
        }
    }

    /**
     * Central phase switch. It stores the phase and locks the drawer closed, and only the idle
     * branch unlocks it again, and only when logged in. Values with no branch, such as 5 or 6,
     * just store and lock.
     */
    fun setPanelPhase(phase: Int) {
        PANEL_CURRENT_PHASE = phase
        Utils.loge(
            "CommandFragment",
            "Changement état PANEL_CURRENT_PHASE - Nouvel état $PANEL_CURRENT_PHASE"
        )
        BaseActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        when (phase) {
            PANEL_PHASE_IDLE -> {
                mIsMapTouchEnabled = true
                // Map gestures, location dot, radar and map listener need the map, so before
                // onMapReady they are skipped and onMapReady sets them up itself.
                if (mMap != null) {
                    setMyLocation(true)
                    runRadarThread()
                    mMap?.uiSettings?.isScrollGesturesEnabled = true
                    mMap?.uiSettings?.isZoomGesturesEnabled = true
                    setMapStateListener()
                }
                mHaveToRequestRadar = true
                mIsAnUpdate = false
                if (prefs.loggedIn) {
                    BaseActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                }
                // With a live trip (searching, en route or paying) the button offers to show it
                // and "current_trip" is kept; otherwise the taxi flag is reset and "current_trip"
                // cleared.
                if (mOrderingState == APP_STATE_ENROUTE || mOrderingState == APP_STATE_SEARCHING_TAXI || mOrderingState == APP_STATE_PAYMENT_FOR_ACCOUNT) {
                    mTextOrderButton?.setText(R.string.show_order)
                    mTextOrderButtonDesc?.visibility = View.GONE
                } else {
                    mTaxiFound = false
                    mTextOrderButton?.setText(R.string.button_action1)
                    mTextOrderButtonDesc?.visibility = View.VISIBLE
                    BaseActivity.mPreferences.edit().putString("current_trip", "").apply()
                }
                bottomSheet?.visibility = View.VISIBLE
                bottomSheetTaxi?.visibility = View.GONE
                bottomSheetTaxiCancel?.visibility = View.GONE
                bottomSheetTaxiEnd?.visibility = View.GONE
                animateDrawerIconToBackIcon(false)
                setCrosshairVisible(true)
                actionsLayout?.visibility = View.VISIBLE
                secondViewLayout?.visibility = View.GONE
                // Idle panel: 88 dp high, collapsed and not draggable.
                mSlidingLayout?.panelHeight = dp2px(88.0)
                mSlidingLayout?.shadowHeight = 0
                mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                mSlidingLayout?.isTouchEnabled = false
                setFabVisible(mFab, true)
                // The destination marker, route and end place are dropped; the start place stays
                // in the search bar.
                mEndMarker?.remove()
                mEndMarker = null
                clearPolylines()
                mSearchbar?.setVisible()
                mSearchbar?.resetEndPlace()
                mToolbar?.visibility = View.GONE
                bottomSheetTaxiEnd?.visibility = View.GONE
                hideOrderLayout(false)
                changeInfoMsgVisibility(true)
                reinitTripInterface()
            }
            // Order form for now (recap) or later (estimation): stops the radar, makes the panel
            // draggable with mPanelListener, and starts the POI precision lookup and the company
            // lookup for the start place.
            PANEL_PHASE_RECAP, PANEL_PHASE_ESTIMATION -> {
                updateDestHint()
                updatePaiementEnCompte()
                // mHaveToRequestRadar also goes false, so radar answers arriving late are ignored
                // by putRadarMarkers.
                stopRadarThread()
                noCoverageLayout?.visibility = View.GONE
                changeInfoMsgVisibility(false)
                bottomSheetScrollView?.scrollTo(0, 0)
                mHaveToRequestRadar = false
                mMap?.uiSettings?.isScrollGesturesEnabled = true
                mMap?.uiSettings?.isZoomGesturesEnabled = true
                setFabVisible(mFab, false)
                setCrosshairVisible(false)
                actionsLayout?.visibility = View.GONE
                secondViewLayout?.visibility = View.VISIBLE
                mSlidingLayout?.shadowHeight = 0
                mSlidingLayout?.isTouchEnabled = true
                mSlidingLayout?.setPanelSlideListener(mPanelListener)
                mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                SearchPoi.search(mSearchbar?.startPlace, morePrecision)
                getAvailable(mSearchbar?.startPlace?.latLng)
                // Recap orders immediately, so mDateTime is 0 and the reservation header hides.
                // Estimation, unless a trip is being edited, sets mDateTime to now and opens the
                // date dialog, and shows the reservation header.
                if (phase == PANEL_PHASE_RECAP) {
                    headResaLayout?.visibility = View.GONE
                    mDateTime = 0L
                    showOrderLayout(R.string.button_action1)
                } else {
                    if (!mIsAnUpdate) {
                        val timeInMillis = Calendar.getInstance().timeInMillis
                        mDate?.text = Utils.timeToStrDate(timeInMillis)
                        mDateTime = timeInMillis
                        val dialog = DateSelectDialog.newInstance(timeInMillis)
                        dialog.show(Variables.BASE_ACTIVITY.supportFragmentManager, "DateSelectDialog")
                    }
                    headResaLayout?.visibility = View.VISIBLE
                    showOrderLayout(R.string.button_action2)
                }
                hideSubOptions()
                // With a destination, showPrice updates the panel once its answer arrives; without
                // one, the height is measured after the next layout pass.
                if (mEndMarker != null) {
                    showPrice(true)
                } else {
                    mSlidingLayout?.post { this@CommandFragment.refreshPanelHeight() }
                }
            }
            // Pending and searching need a stored trip id; without one the screen goes back to
            // idle through reinitUIAfterError and the branch stops.
            PANEL_PHASE_PENDING_TRIP, PANEL_PHASE_TRIP_SEARCHING -> {
                hideOrderLayout(false)
                changeInfoMsgVisibility(false)
                mSlidingLayout?.isTouchEnabled = true
                val current_trip = BaseActivity.mPreferences.getString("current_trip", "")
                if (current_trip == null || current_trip == "") {
                    reinitUIAfterError()
                    return
                }
                // Searching shows the waiting state; pending resumes following a known trip.
                if (phase == PANEL_PHASE_TRIP_SEARCHING) {
                    setSearchingTaxi(current_trip)
                } else {
                    followTrip(current_trip, false)
                }
            }
        }
    }

    /**
     * Moves "current_trip" into "last_trip", which makes launch offer the end-trip dialog later,
     * clears it and resets the state to 0; setPanelPhase(0) then rebuilds the idle screen.
     * Example: trip "123" ends with last_trip "123" and current_trip "".
     */
    private fun reinitUIAfterError() {
        mOrderingState = PANEL_PHASE_IDLE
        BaseActivity.mPreferences.edit()
            .putString("last_trip", BaseActivity.mPreferences.getString("current_trip", ""))
            .putString("current_trip", "").putInt("app_state", mOrderingState).apply()
        mTaxiFound = false
        AlertHelper.get().cancelAll()
        Utils.logw("CommandFragment", "reinitUIAfterError() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        setPanelPhase(mOrderingState)
        animateDrawerIconToBackIcon(false)
    }

    /**
     * Trip screen: radar stopped, map locked, location dot off, crosshair hidden, trip card with
     * cancel shown, 270 dp panel with the taxi listener. The back button collapses an expanded
     * panel first; only a press on a collapsed panel drops the taxi and returns to idle.
     */
    fun setPendingTripUI() {
        stopRadarThread()
        mHaveToRequestRadar = false
        mTaxiFound = false
        setMyLocation(false)
        mIsMapTouchEnabled = false
        mMap?.uiSettings?.isScrollGesturesEnabled = false
        mMap?.uiSettings?.isZoomGesturesEnabled = false
        crosshairBtn?.visibility = View.GONE
        crosshairShadow?.alpha = 0f
        bottomSheet?.visibility = View.GONE
        bottomSheetTaxi?.visibility = View.VISIBLE
        bottomSheetTaxiCancel?.visibility = View.VISIBLE
        bottomSheetTaxiEnd?.visibility = View.GONE
        mSearchbar?.setHidden()
        changeInfoMsgVisibility(false)
        mToolbar?.visibility = View.VISIBLE
        mToolbarTitle?.text = getString(R.string.toolbar_action3)
        mToolbarBackBtn?.setOnClickListener {
            if (mSlidingLayout?.panelState === SlidingUpPanelLayout.PanelState.EXPANDED) {
                mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            } else {
                Utils.logw(
                    "CommandFragment",
                    "setBackOnClickListener() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE"
                )
                removeTaxiAndBackToIdlePhase()
            }
        }
        mSlidingLayout?.shadowHeight = 0
        mSlidingLayout?.panelHeight = dp2px(270.0)
        mSlidingLayout?.isTouchEnabled = true
        mSlidingLayout?.setPanelSlideListener(mPanelTaxiListener)
        mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    /**
     * isSaved false switches to the pending phase and trip UI here, and setPendingTripUI resets
     * mTaxiFound to false; true or null keeps the current phase and leaves mTaxiFound true, so a
     * later taxiFound skips setFoundTaxi and the ripple. The trip-state thread receives the id
     * only when the phase is pending.
     */
    fun followTrip(id: String, isSaved: Boolean?) {
        mTaxiFound = true
        if (isSaved == false) {
            PANEL_CURRENT_PHASE = PANEL_PHASE_PENDING_TRIP
            setPendingTripUI()
        }
        mLibelle?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.r_cup_ration_du_taxi)
        Utils.logw("CommandFragment", "followTrip() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_PENDING_TRIP) {
            runCheckCommingTripsState(true, id)
        }
    }

    /**
     * Waiting state over the trip card; the thread gets the trip id only while the phase is still
     * searching.
     */
    private fun setSearchingTaxi(tripId: String) {
        setPendingTripUI()
        preSearchUi()
        Utils.logw("CommandFragment", "setSearchingTaxi() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_TRIP_SEARCHING) {
            runCheckCommingTripsState(true, tripId)
        }
    }

    /**
     * Shown while a new order is being checked: trip card without cancel, fixed 98 dp panel,
     * dragging off.
     */
    private fun setCheckingUi() {
        setPendingTripUI()
        checkUi()
        Utils.logw("CommandFragment", "setCheckingUi() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
    }

    /**
     * Writes the searching state to the preference before touching the views, then shows the
     * progress instead of the green header.
     */
    fun preSearchUi() {
        mOrderingState = APP_STATE_SEARCHING_TAXI
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        bottomSheetTaxiHeadGreen?.visibility = View.INVISIBLE
        bottomSheetTaxiProgress?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.getting_a_taxi)
        mLibelle?.visibility = View.VISIBLE
        hideOrderLayout(true)
        changeInfoMsgVisibility(false)
    }

    /**
     * Persists the one-shot state, hides the cancel button and freezes the panel at 98 dp.
     */
    private fun checkUi() {
        mOrderingState = APP_STATE_ONE_SHOT
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        bottomSheetTaxiHeadGreen?.visibility = View.INVISIBLE
        bottomSheetTaxiProgress?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.trip_pre_check)
        mLibelle?.visibility = View.VISIBLE
        hideOrderLayout(false)
        bottomSheetTaxiCancel?.visibility = View.GONE
        mSlidingLayout?.panelHeight = dp2px(98.0)
        mSlidingLayout?.isTouchEnabled = false
    }

    fun reinitUi() {
        bottomSheetTaxiHeadGreen?.visibility = View.INVISIBLE
        bottomSheetTaxiProgress?.visibility = View.VISIBLE
    }

    /**
     * Fills the trip card from a server booking. The last specific id that maps to a passenger
     * spec wins, and ids that are not numbers are logged and skipped. Markers are placed only in
     * the pending phase, and the camera recentres either way.
     */
    fun loadInfosFromBooking(booking: TripList.Booking){
        paymentRecapLayout?.visibility = View.GONE
        passengerRecapLayout?.visibility = View.GONE

        for (specificId in booking.getArraySpecificIds()) {

            if(specificId != ""){
                try {
                    val passengerSpe = ConfigData.getPassengerSpeFromId(specificId.toInt())
                    passengerSpe?.let {
                        Utils.loge("CommandFragment","spePassenger =  " +passengerSpe.label)
                        passengerRecapLayout?.visibility = View.VISIBLE
                        passengerRecapTV?.text = passengerSpe.label
                    }

                }catch (e: Exception){
                    Utils.loge("CommandFragment","Impossible de caster l'id de la spécificité en int")
                }

            }

        }

        // The address text avoids repeating the zip code or city: number "12", street "Main St",
        // zip "69000", city "Lyon" give "12 Main St, 69000 Lyon"; if the street already contains
        // "Lyon", the city is not appended again. A missing number leaves a leading space.
        var adresseCourante = ""
        booking.number?.let { adresseCourante += it }
        booking.street?.let { adresseCourante += " $it" }
        booking.zipcode?.let {
            if(!adresseCourante.contains(it)) {
                adresseCourante += ", $it"
            }
        }
        booking.city?.let {
            if(!adresseCourante.contains(it)) {
                adresseCourante += " $it"
            }
        }

        departTV?.text = adresseCourante
        booking.departureLatitude?.let {
            if(booking.departureLongitude != null && PANEL_CURRENT_PHASE==PANEL_PHASE_PENDING_TRIP){
                val tempO =  PlaceModel()
                tempO.latitude = booking.departureLatitude
                tempO.longitude = booking.departureLongitude
                tempO.placeId = booking.departurePlaceId
                setStartMarker(tempO)
            }
        }

        if (booking.destination != null) {
            arriveeTV?.text = booking.destination
            arriveeTV?.visibility = View.VISIBLE
            booking.destinationLatitude?.let {
                if(booking.destinationLongitude != null && PANEL_CURRENT_PHASE==PANEL_PHASE_PENDING_TRIP){
                    val tempO =  PlaceModel()
                    tempO.latitude = booking.destinationLatitude
                    tempO.longitude = booking.destinationLongitude
                    tempO.placeId = booking.destinationPlaceId
                    setEndMarker(tempO,false)
                }
            }
        } else {
            // Without a destination the card shows the no-destination text and the previous
            // destination marker stays as it was.
            arriveeTV?.setText(R.string.no_destination)
        }

        newCameraCenter()

    }

    /**
     * Applies a date from the date dialog: shows it, rechecks on-account payment for that time,
     * and asks a fresh price for the new time when a destination exists.
     */
    fun changeResaDate(time : Long){
        try {
            mDate?.setText(Utils.timeToStrDate(time))
            mDateTime = time
            updatePaiementEnCompte(time)
            // updateTime and no updateDirection tell PriceEstimateListener that only the time
            // changed.
            mEndMarker?.let {
                showPrice(updateDirection = false,updateTime = true)
            }
        }catch (e: ParseException) {
            Utils.loge("CommandFragment","Impossible de modifier la date de la réservation : ${e.message}")
        }
    }

    /**
     * Reads the user's new bookings from 30 minutes before the pickup time. A match opens
     * DuplicateTripDialog, whose answer goes to duplicateResultLauncher; no bookings, no match or
     * a network error continue straight to the address check.
     */
    private fun requestDuplicateTripsCheck(){

        val authStr = Network.authStr
        val apiUrl = URL.BOOKING_READ
        val loc = Network.Builder.get(apiUrl)
            .setTag(UrlTag.BOOKING_READ)
            .addHeaders("Authorization", "Basic $authStr")
            .addQueryParameter("startDate", Utils.timeToBookingReadFormat(TimeUtils.addTimeToDatetime(mDateTime,Calendar.MINUTE,-30)))
            .addQueryParameter("type", "new")

        Network.request(loc)
            .getAsJSONObject(object: JSONObjectRequestListener{
                override fun onResponse(response : JSONObject){

                    val gson = Gson()
                    val requestResponse = gson.fromJson<TripList>(response.toString(), TripList::class.java)

                    val trips = requestResponse.bookings


                    if(trips != null){
                        // Sorted in reverse natural order of Booking, so tripMatching returns the
                        // matching booking that comes last in that order.
                        Collections.sort(trips, Collections.reverseOrder())
                        val duplicateTrip = tripMatching(trips)
                        if(duplicateTrip==null){
                            checkTripAddress()
                        }else {
                            val duplicateTripJson = gson.toJson(duplicateTrip)
                            // The duplicate is handed over as JSON in the intent.
                            val intent = Intent(context, DuplicateTripDialog::class.java)
                            intent.putExtra("duplicateTrip", duplicateTripJson)
                            duplicateResultLauncher.launch(intent)
                        }

                    } else {
                        checkTripAddress()
                    }

                }

                override fun onError(anError: ANError){
                    Utils.loge("CommandFragment","Erreur requestTripsCheck : " + anError.message)
                    checkTripAddress()
                }
            })
    }

    /**
     * Returns the last trip of the list whose timestamp lies within 30 minutes
     * of the reservation date (or of now if no date is set), or null.
     */
    private fun tripMatching(trips : List<TripList.Booking>): TripList.Booking?{

        // Without a pickup time the window is centred on now.
        var refDate = mDateTime

        if (refDate ==0L){
            refDate = Utils.getCurrentTimestamp()
        }

        val minuteRange : Int = 30

        Utils.logw("CommandFragment","minuteRange = $minuteRange")


        // dateMin and dateMax lie 30 minutes either side: a 10:00 pickup gives 09:30 and 10:30,
        // and every booking the helper places in that range overwrites the previous match.
        val dateMax = refDate + TimeUnit.MINUTES.toMillis(minuteRange.toLong())
        val dateMin = refDate - TimeUnit.MINUTES.toMillis(minuteRange.toLong())


        var duplicateTrip : TripList.Booking? = null

        for (trip in trips) {
            trip.timestamp?.let { timeTemp ->

                val beDate = Utils.getFormattedDate(timeTemp)

                if (Utils.isTimestampBetweenTwoTimestamp(dateMin,dateMax,timeTemp)){
                    Utils.logw("CommandFragment","Une course à été trouvée le $beDate !!")
                    duplicateTrip = trip
                }

            }
        }
        return duplicateTrip
    }

    /**
     * Checks in order: a group id, a destination when one is required, a payment method, the
     * service hours, a start marker and, when editing, no in-app card. The first failure shows a
     * toast, calls errorHappend and stops; passing all of them starts tripCheck.
     */
    private fun tripPreCheck(){
        if(ConfigData.currentGroupId == 0){
            val errMsg = getString(R.string.company_recieve)
            showErrorToast(errMsg)
            errorHappend()
            return
        }
        if (ConfigData.destinationRequiered){
            if(mSearchbar?.isArriveeEmpty == true){
                val errMsg = getString(R.string.dest_empty_error)
                showErrorToast(errMsg)
                errorHappend()
                return
            }
        }

        if(selectedPaymentMethod == null || selectedPaymentMethod == Variables.PAYMENT_NULL){
            val errMsg = getString(R.string.payment_method_error)

            showErrorToast(errMsg)
            errorHappend()
            return
        }

        // Times are compared as HH:mm in the Paris time zone, so only the time of day counts.
        val dateFormat = SimpleDateFormat("HH:mm", Locale.FRANCE);
        dateFormat.setTimeZone(Utils.getParisTimeZone())

        val heureFin = ConfigData.heureServiceFin
        val heureDebut = ConfigData.heureServiceDebut

        // A bound of "00:00" or a missing bound means no restriction on the hour.
        if ("00:00"==heureDebut || "00:00"==heureFin || heureDebut == null || heureFin == null) {
            Utils.loge("CommandFragment","Toutes les dates sont autorisées")
        }else{
            var success = false
            val cal = Calendar.getInstance(Utils.getParisTimeZone())

            if(mDateTime != 0L){
                cal.timeInMillis = mDateTime
            }

            // Hour and minute are not zero-padded, so 9:05 becomes "9:5", which the HH:mm parser
            // still reads as 09:05.
            val currentHour = cal.get(Calendar.HOUR_OF_DAY)
            val currentMinute = cal.get(Calendar.MINUTE)

            var heureFinDate : Date? = null
            var heureDebutDate : Date? = null
            var currentTimeDate : Date? = null

            try {
                heureDebutDate = dateFormat.parse(heureDebut)
                heureFinDate = dateFormat.parse(heureFin)
                currentTimeDate = dateFormat.parse("$currentHour:$currentMinute")
                success = true
            }catch (e: ParseException) {}
            if(!success) Utils.loge("CommandFragment","Erreur lors de la conversion des dates de réservation autorisées")
            // If any time fails to parse, the hour check is skipped and the order goes on.
            if(currentTimeDate ==null || heureFinDate == null || heureDebutDate ==null) Utils.loge("CommandFragment","Erreur de conversion, les date sont null")
            else {
                // With start before end, e.g. 06:00 to 22:00, a time outside is refused, such as
                // 23:10. Otherwise the window runs overnight, e.g. 20:00 to 02:00, and a time is
                // refused only when it is both before start and after end: 10:00 is refused, 01:00
                // is not.
                if (heureDebutDate.before(heureFinDate)) {
                    if(currentTimeDate.before(heureDebutDate) || currentTimeDate.after(heureFinDate)){
                        errorHappend()
                        val errMsg = getString(R.string.error_timetable,heureDebut,heureFin)
                        showErrorToast(errMsg)
                        return
                    }
                }else{
                    // fin le lendemain
                    if(currentTimeDate.before(heureDebutDate) && currentTimeDate.after(heureFinDate)){
                        errorHappend()
                        val errMsg = getString(R.string.error_timetable,heureDebut,heureFin)
                        showErrorToast(errMsg)
                        return
                    }
                }
            }
        }

        // The start marker is read again by resquestTrip and by the price request.
        if(mStartMarker == null) {
            errorHappend()
            val errMsg = getString(R.string.error_try_later)
            showErrorToast(errMsg)
            return
        }

        if(mIsAnUpdate && selectedPaymentMethod == PAYMENT_CB_IN_APP) {
            errorHappend()
            val errMsg = getString(R.string.error_update_cb_booking)
            showErrorToast(errMsg)
            return
        }

        tripCheck()
    }

    /**
     * Shows the checking UI; only new bookings go through the duplicate lookup, edits go straight
     * to the address check.
     */
    private fun tripCheck(){
        setCheckingUi()
        if(!mIsAnUpdate){
            requestDuplicateTripsCheck()
        } else{
            checkTripAddress()
        }
    }

    /**
     * Hands both search bar addresses to TripPreCheck, which also receives the fragment.
     */
    fun checkTripAddress(){
        TripPreCheck(this,mSearchbar?.startPlace,mSearchbar?.endPlace)
    }

    /**
     * Nothing is shown once the fragment has no activity.
     */
    fun showErrorToast(desc : String){
        val activity = activity ?: return
        val toast = ToastErrorDialog( desc,activity)
        toast.show()
    }

    /**
     * Undoes the checking UI for a refused order: restores the order button and dragging, clears
     * the stored trip and state, and sets the phase to recap directly, without setPanelPhase
     * rebuilding the screen.
     */
    fun errorHappend(){
        goneProgressBar()
        showOrderLayout(null)
        mSlidingLayout?.setTouchEnabled(true)
        BaseActivity.mPreferences.edit().putString("current_trip","").apply()
        mOrderingState = 0
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        PANEL_CURRENT_PHASE = PANEL_PHASE_RECAP
    }

    // Builds a trip request from the screen state, sends it to the server and handles the answer.
    fun resquestTrip(pickup: PlaceModel, destination: PlaceModel?) {
        // These two checks match tripPreCheck's and run again here, at the moment the booking is
        // built.
        if (mStartMarker == null) {
            errorHappend()
            showErrorToast(getString(R.string.error_departure_address))
            return
        }

        if (mIsAnUpdate && selectedPaymentMethod == PAYMENT_CB_IN_APP) {
            errorHappend()
            showErrorToast(getString(R.string.error_update_cb_booking))
            return
        }

        val currentTrip = CurrentTripModel()

        // Local trip row id: -1 for a scheduled booking, 0 for an immediate one;
        // bookingErrorHappend deletes by "-1" or by null along the same split.
        if (mDateTime != 0L) {
            currentTrip.id = -1
        } else {
            currentTrip.id = 0
        }

        currentTrip.payment = if (selectedPaymentMethod == PAYMENT_CB_IN_APP) {
            getString(R.string.credit_card)
        } else if (selectedPaymentMethod == PAYMENT_EN_COMPTE) {
            getString(R.string.payment_on_account)
        } else {
            getString(R.string.payment_onboard)
        }

        // Price and passengers are copied from the labels exactly as shown.
        currentTrip.price = priceValueTV?.text.toString()
        currentTrip.passengers = passengersTV?.text.toString()
        currentTrip.fromStr = PlaceUtils.getFormatedAddress(pickup)
        // Coordinates come from the markers, which can differ from the place models after a drag;
        // a missing marker gives 0.0.
        currentTrip.fromPos_lat = mStartMarker?.position?.latitude ?: 0.0
        currentTrip.fromPos_lng = mStartMarker?.position?.longitude ?: 0.0

        if (destination != null) {
            currentTrip.toStr = PlaceUtils.getFormatedAddress(destination)
            currentTrip.toPos_lat = mEndMarker?.position?.latitude ?: 0.0
            currentTrip.toPos_lng = mEndMarker?.position?.longitude ?: 0.0
        }

        currentTrip.comment = commentTV?.text.toString()
        mDatabase?.addCurrentTrip(currentTrip)

        // Scheduled: the date string is sent and a calendar entry prepared. Immediate: no date is
        // sent and the trip card recap is filled now, before the answer arrives.
        val dateStr = if (mDateTime != 0L) {
            val dateStr = Utils.timeMillisToStrDate(mDateTime)
            mCalendarModel = CalendarModel(
                mDateTime,
                PlaceUtils.getFormatedAddress(pickup),
                PlaceUtils.getFormatedAddress(destination)
            )
            dateStr
        } else {
            paymentRecapTV?.text = if (selectedPaymentMethod == PAYMENT_CB_IN_APP) {
                getString(R.string.credit_card)
            } else if (selectedPaymentMethod == PAYMENT_EN_COMPTE) {
                getString(R.string.payment_on_account)
            } else {
                getString(R.string.payment_onboard)
            }

            if (passengersTV?.text.toString() != "") {
                passengerRecapLayout?.visibility = View.VISIBLE
                passengerRecapTV?.text = passengersTV?.text.toString()
            } else {
                passengerRecapLayout?.visibility = View.GONE
            }

            departTV?.text = PlaceUtils.getFormatedAddress(pickup)
            arriveeTV?.text = if (destination != null) {
                PlaceUtils.getFormatedAddress(destination)
            } else {
                getString(R.string.no_destination)
            }

            if (selectedPaymentMethod == PAYMENT_CB_IN_APP) {
                paymentRecapImg?.setImageResource(R.drawable.ic_credit_card_24dp)
            } else if (selectedPaymentMethod == PAYMENT_EN_COMPTE) {
                paymentRecapImg?.setImageResource(R.drawable.ic_en_compte)
            } else {
                paymentRecapImg?.setImageResource(R.drawable.ic_cash)
            }
            null
        }

        // The pickup address is built from the place model's own fields and coordinates, not from
        // the marker.
        val address = BookingRequest.Address(
            pickup.city, pickup.formatedStreet, pickup.formatedNumber,
            pickup.zipCode, pickup.latitude, pickup.longitude,
            true, "", pickup.placeId
        )

        // Customer details come from values stored in the preferences.
        val request = BookingRequest(
            BaseActivity.mPreferences.getString("firstname", ""),
            BaseActivity.mPreferences.getString("lastname", ""),
            BaseActivity.mPreferences.getString("country", ""),
            BaseActivity.mPreferences.getString("mobile", ""),
            BaseActivity.mPreferences.getString("email", ""),
            address, dateStr
        )

        // Specificities sent, in order: vehicle, passengers, each checked constraint, then the
        // payment id below.
        specifVehicle?.let { request.addSpecif(it.id) }
        specifPassengers?.let { request.addSpecif(it.id) }
        for (constraint: Spe.Value in ConfigData.getCurrentCompanyConfig().getConstraints()) {
            if (constraint.isChecked()) {
                request.addSpecif(constraint.id)
            }
        }
        request.setBooking_source("android")

        if (destination != null) {
            request.setDestination(PlaceUtils.getFormatedAddress(destination))
            request.setDestinationLatitude(mEndMarker?.position?.latitude.toString())
            request.setDestinationLongitude(mEndMarker?.position?.longitude.toString())
            request.setDestinationPlaceId(mEndMarker?.tag.toString())
        }

        if (selectedPaymentMethod == PAYMENT_CB_IN_APP) {
            // A null card id is sent when no card has been picked.
            request.setCard(mCCSelected?.id)
        }

        val payment = selectedPaymentMethod
        payment?.let { request.addSpecif(it) }
        priceId?.let { request.setPriceId(it) }

        // The promo code and the user's comment share one message: with both, the result is the
        // formatted promo text, a space, then the comment; either one alone is sent without the
        // space, and neither gives "".
        val codePromoString = mCodePromoChip.text
        val tripCommentString = commentTV?.text.toString()
        var tripComment = ""
        if (!codePromoString.isNullOrBlank()) {
            tripComment += getString(R.string.codepromo, codePromoString)
        }
        if (!codePromoString.isNullOrBlank() && tripCommentString.isNotBlank()) {
            tripComment += " "
        }
        if (tripCommentString.isNotBlank()) {
            tripComment += tripCommentString
        }
        Utils.logd(TAG, "[TRIP] tripComment = $tripComment")

        request.setMessage(tripComment)

        // The group id is sent only under national coverage.
        if (ConfigData.couvertureNationale) {
            request.setGroupId(ConfigData.getCurrentGroupId())
        }
        if (mIsAnUpdate) {
            // A non-numeric mUpdateId gives a null id.
            request.setId(mUpdateId?.toIntOrNull())
        }
        try {
            val builder: ANRequest.PostRequestBuilder<*>?

            if (mIsAnUpdate) {
                builder = Network.Builder.put(URL.BOOKING.getEndpoint() + "/" + mUpdateId)
                    .setTag(UrlTag.BOOKING)
                    .setContentType("application/json")
                    .addHeaders("Authorization", "Basic " + Network.authStr)
                    .addJSONObjectBody(request.toJsonRequest())

            } else {
                val url = if (payment == PAYMENT_CB_IN_APP) {
                    URL.BOOKING_CB
                } else {
                    URL.BOOKING
                }
                builder = Network.Builder.post(url)
                    .setTag(UrlTag.BOOKING)
                    .setContentType("application/json")
                    .addHeaders("Authorization", "Basic " + Network.authStr)
                    .addJSONObjectBody(request.toJsonRequest())
            }

            Network.request(builder!!).getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // tripSuccess shows every error itself; only a success continues below.
                    val responseStatuscode = response["statusCode"]
                    val responseStatusMessage = response.optString("statusMessage")
                    if (tripSuccess(responseStatuscode, responseStatusMessage)) {
                        // An in-app card booking answers with card data: secure mode needs the
                        // pre-authorisation screen, otherwise validation is queued for the card
                        // manager. Every other booking goes to processTrip.
                        if (payment != PAYMENT_CB_IN_APP) {

                            val gson = Gson()
                            val booking = gson.fromJson(
                                response.getJSONObject("booking").toString(), Booking::class.java
                            )
                            Utils.loge(TAG, "Course reçue : $booking")
                            processTrip(booking)
                        } else {
                            val gson = Gson()
                            val bookingCB = gson.fromJson(
                                response.getJSONObject("booking").toString(), BookingCB::class.java
                            )
                            Utils.loge(TAG, "Course CB reçue : $bookingCB")

                            if (bookingCB.preauthSecureMode == true) {
                                val intent = Intent(context, PreAuthActivity::class.java)
                                intent.putExtra("preAuthHubId", bookingCB.hubId)
                                intent.putExtra("preAuthAmount", bookingCB.preauthAmount)
                                intent.putExtra("preAuthUrl", bookingCB.preauthRedirectUrl)
                                preAuthResultLauncher.launch(intent)
                            } else {
                                val message = ValidCbMessage()
                                message.hubId = bookingCB.hubId

                                Variables.BASE_ACTIVITY.checkValidCbMgr.getFromThreadCommands()
                                    .add(Command(CommandType.CtRequestValidCb, message))
                            }
                        }
                    }
                    // The progress bar hides after every answer, whether it succeeded or carried
                    // an error code.
                    goneProgressBar()
                }

                // Network failure: the booking UI is undone and the generic retry message shown.
                override fun onError(anError: ANError) {
                    bookingErrorHappend()
                    showErrorToast(getString(R.string.error_try_later))
                }
            })
        } catch (e: JSONException) {
            // Reached when the JSON body cannot be built; nothing was sent.
            bookingErrorHappend()
            Utils.loge("LoginActivity", "Erreur inscription : " + e.message)
            showErrorToast(getString(R.string.error_connectivity))
        }
    }

    /**
     * Normalises the status to a string, then dispatches. "200" is the only success; every other
     * known code undoes the booking and shows its own message, "401" instead shows a generic error
     * and logs out, and unknown codes get the retry message. An Int 200 becomes "200" and a Double
     * 400.1 becomes "400.1"; codes written with leading zeros can only match a string status.
     */
    private fun tripSuccess(responseStatusCode: Any?, message: String?) : Boolean {
        var status = false
        try {
            var statusCode: String = when (responseStatusCode) {
                is Int -> {
                    responseStatusCode.toString()
                }
                is Double -> {
                    responseStatusCode.toString()
                }
                else -> responseStatusCode as String
            }
            when (statusCode) {
                "200" -> status = true
                "400" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Impossible de modifier la course")
                    showErrorToast(getString(R.string.error_no_update))
                }
                "400.1" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Adresse e-mail incorrecte")
                    showErrorToast(getString(R.string.error_email))
                }
                "400.2" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Adresse de départ invalide")
                    showErrorToast(getString(R.string.error_departure_address))
                }
                "400.3" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Veuillez entrer votre prénom")
                    showErrorToast(getString(R.string.error_first_name))
                }
                "400.4" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Veuillez entrer votre nom de famille")
                    showErrorToast(getString(R.string.error_last_name))
                }
                "400.5" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Numéro de téléphone incorrect")
                    showErrorToast(getString(R.string.error_phone_number))
                }
                "400.6" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Adresse de destination invalide")
                    showErrorToast(getString(R.string.error_dest_address))
                }
                "400.8" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Votre compte a été désactivé")
                    showErrorToast(getString(R.string.error_desactivated_account))
                }
                "400.9", "112000" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Numéro de carte de crédit invalide")
                    showErrorToast(getString(R.string.invalid_card_number))
                }
                "400.10", "400.11" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Date/heure de départ invalide")
                    showErrorToast(getString(R.string.error_departure_date))
                }
                "400.12" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "Message du groupement")
                    showErrorToast(message.orEmpty())
                }
                "401" -> {
                    Utils.loge("CommandFragment", "ERREUR inconnue")
                    showErrorToast(getString(R.string.error))
                    Variables.BASE_ACTIVITY.logout()
                }
                "001008" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Secteur de départ introuvable")
                    showErrorToast(getString(R.string.departure_sector_error))
                }
                "001009" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : La destination n'est pas dans une zone autorisée")
                    showErrorToast(getString(R.string.destination_error))
                }
                "001010" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : La course ne relie pas des zones autorisées")
                    showErrorToast(getString(R.string.areas_error))
                }
                "002001" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Vous ne pouvez pas commander de course à cette adresse de départ")
                    showErrorToast(getString(R.string.no_coverage, getString(R.string.app_name)))
                }
                "002004" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Aucun groupement avec les spécificités sélectionnées")
                    showErrorToast(getString(R.string.error_booking_no_specifs))
                }
                "002009" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Impossible d'envoyer la course a un autre groupement")
                    showErrorToast(getString(R.string.error_inapp_payment))
                }
                "090002" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Echec de la pré-authorisation")
                    showErrorToast(getString(R.string.error_pre_authorization))
                }
                "090004" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Echec de la pré-authorisation")
                    showErrorToast(getString(R.string.error_pre_authorization_failure))
                }
                "090005" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : La pré-authorisation n'a pas encore été traitée")
                    showErrorToast(getString(R.string.error_pre_authorization_waiting))
                }
                "130000" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Impossible de modifier une course CB")
                    showErrorToast(getString(R.string.error_booking_update_inapp))
                }
                "160000" -> {
                    bookingErrorHappend()
                    Utils.loge("CommandFragment", "ERREUR : Impossible de créer une course CB plus de 48 heures à l'avance")
                    showErrorToast(getString(R.string.error_booking_create_inapp_date))
                }
                else -> {
                    bookingErrorHappend()
                    showErrorToast(getString(R.string.error_try_later))
                }
            }
        } catch (e: JSONException) {
            bookingErrorHappend()
            showErrorToast(getString(R.string.error_try_later))
        }

        return status
    }

    /**
     * Handles an accepted booking. Immediate: the id is stored as "current_trip" before the
     * searching phase starts, because that branch reads it back and would otherwise fall back to
     * idle; the alert starts and the trip-state thread gets the id. Scheduled: the local row is
     * updated, a calendar event added, the date reset, idle posted and a confirmation shown that
     * only its button closes.
     */
    fun processTrip(booking: Booking) {
        var tripId = booking.id.toString()

        if (mDateTime == 0L) {
            BaseActivity.mPreferences.edit().putString("current_trip", tripId).apply()
            mDatabase?.updateTrip(tripId)

            val tripBooking = TripList.Booking()
            if (booking.id != null) {
                tripBooking.axygestId = booking.id!!.toString()
            }

            AlertHelper.init(AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE)
                    .start(MainApplication.instance!!.applicationContext, tripBooking,
                            MainApplication.instance!!.applicationContext.getString(R.string.getting_a_taxi), true)

            setPanelPhase(PANEL_PHASE_TRIP_SEARCHING)
        } else {
            mDatabase?.updateBookingTrip(tripId)

            Variables.BASE_ACTIVITY.addEnventIntoCalendar(mCalendarModel!!)

            mDateTime = 0

            Utils.logw("CommandFragment", "resquestTrip() onResponse [AVANT] PANEL_CURRENT_PHASE = " + PANEL_CURRENT_PHASE)
            backToIdlePhase()

            // Without a context the method returns here, skipping the form reset and the trips
            // broadcast below.
            val context = context ?: return
            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(context, R.style.AlertDialogMaterialTheme))
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return
            val layout = inflater.inflate(R.layout.dialog_booking_created, null)
            val messageTxt = layout.findViewById<TextView>(R.id.order_end_message)
            val defaultMessage = getString(R.string.booking_saved_desc, getString(R.string.app_name))
            val messageResa = ConfigData.messageEndBooking
            Utils.loge("BaseActivity", "message : $messageResa")
            messageTxt.text = messageResa ?: defaultMessage

            builder.setView(layout)
            val dialog = builder.create()
            dialog.show()
            dialog.setCancelable(false)

            layout.findViewById<Button>(R.id.button_action).setOnClickListener { dialog.dismiss() }

        }

        // Both branches end with a reset form and a broadcast asking other screens to reload their
        // trips.
        reinitTripInterface()

        val intent = Intent()
        intent.setPackage(requireContext().packageName)
        intent.action = "com.welremex.tessa.taxi_toulouse.updateCTrips"
        // Sent through the static instance, which is this fragment when it was the last one
        // attached.
        instance.activity?.sendBroadcast(intent)
    }

    /**
     * Undoes a failed booking: the local row for this kind of booking is deleted, state and alerts
     * are cleared, and the taxi removal and idle phase are posted.
     */
    private fun bookingErrorHappend() {
        goneProgressBar()

        if (mDateTime == 0L) {
            mDatabase?.deleteCurrentTrip(null)
        } else {
            mDatabase?.deleteCurrentTrip("-1")
        }

        mOrderingState = 0
        AlertHelper.get().cancelAll()

        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()

        removeTaxiAndBackToIdlePhase()
    }

    fun preAuthError() {
        bookingErrorHappend()
        showErrorToast(getString(R.string.error_pre_auth))
    }

    /**
     * First taxi news for a trip: marks it found, switches to en route and the pending phase,
     * shows the green header, collapses the panel and clears the route.
     */
    private fun setFoundTaxi() {
        mTaxiFound = true

        mOrderingState = APP_STATE_ENROUTE
        PANEL_CURRENT_PHASE = PANEL_PHASE_PENDING_TRIP

        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()

        bottomSheetTaxiHeadGreen?.visibility = View.VISIBLE

        hideOrderLayout(false)

        mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED


        clearPolylines()
    }

    fun taxiFound(taxiModel: TaxiModel) {

        // Posted to the main thread. The found state and ripple run once per trip; states 5 to 7
        // show the ETA, 8 hides it, and 9 hides it, stores the payment state and swaps the cancel
        // button for the end button. The buttons only change in the searching or pending phase;
        // other states only update the texts.
        runOnUI(Runnable {
            if (!mTaxiFound) {
                setFoundTaxi()
                rippleEffect()
            }

            setTaxiInformations(taxiModel)

            val description = taxiModel.description
            if (description != null) {
                foundTxt?.text = description
            }

            when (taxiModel.state) {
                5, 6, 7 -> {
                    etaTaxiValueTxt?.text = taxiModel.eta
                    etaTaxiValueTxt?.visibility = View.VISIBLE
                    etaTaxiUnitTxt?.visibility = View.VISIBLE

                    // ETA unit: "0" and "1" take the singular text, a missing or empty ETA shows
                    // the suspension point with the plural, anything else the plural.
                    when (taxiModel.eta) {
                        "0", "1" -> etaTaxiUnitTxt?.text = getString(R.string.min)
                        null, "" -> {
                            etaTaxiValueTxt?.text = getString(R.string.suspension_point)
                            etaTaxiUnitTxt?.text = getString(R.string.mins)
                        }
                        else -> etaTaxiUnitTxt?.text = getString(R.string.mins)
                    }

                    if (PANEL_CURRENT_PHASE == PANEL_PHASE_TRIP_SEARCHING || PANEL_CURRENT_PHASE == PANEL_PHASE_PENDING_TRIP) {
                        bottomSheetTaxiCancel?.visibility = View.VISIBLE
                        bottomSheetTaxiEnd?.visibility = View.GONE
                    }
                }
                8 -> {
                    etaTaxiValueTxt?.visibility = View.GONE
                    etaTaxiUnitTxt?.visibility = View.GONE

                    if (PANEL_CURRENT_PHASE == PANEL_PHASE_TRIP_SEARCHING || PANEL_CURRENT_PHASE == PANEL_PHASE_PENDING_TRIP) {
                        bottomSheetTaxiCancel?.visibility = View.VISIBLE
                        bottomSheetTaxiEnd?.visibility = View.GONE
                    }
                }
                9 -> {
                    etaTaxiValueTxt?.visibility = View.GONE
                    etaTaxiUnitTxt?.visibility = View.GONE

                    mOrderingState = APP_STATE_PAYMENT_FOR_ACCOUNT
                    BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()

                    if (PANEL_CURRENT_PHASE == PANEL_PHASE_TRIP_SEARCHING || PANEL_CURRENT_PHASE == PANEL_PHASE_PENDING_TRIP) {
                        bottomSheetTaxiCancel?.visibility = View.GONE
                        bottomSheetTaxiEnd?.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

	/**
	 * Brand and colour are both needed and the model is optional: brand "B", model "M", colour "C"
	 * give "B M C". Otherwise the unknown-vehicle text is set without changing the view's
	 * visibility.
	 */
	private fun setTaxiInformations(taxiModel: TaxiModel) {
		val vehicleInfos: String?
		if (taxiModel.brand != null && taxiModel.color != null) {
			vehicleInfos =
				if (taxiModel.model != null) {
					taxiModel.brand + " " + taxiModel.model + " " + taxiModel.color
				} else {
					taxiModel.brand + " " + taxiModel.color
				}
			taxiInfosTxt?.visibility = View.VISIBLE
			taxiInfosTxt?.text = vehicleInfos
		} else {
			taxiInfosTxt?.setText(R.string.vehicle_infos_unkown)
		}
	}

	/** Sets up the UI to order a trip again, now or later */
	fun orderAgainUI(later: Boolean) {
		if (later) {
			setPanelPhase(PANEL_PHASE_ESTIMATION)
			mToolbarTitle?.text = getString(R.string.toolbar_action2)
		} else {
			setPanelPhase(PANEL_PHASE_RECAP)
			mToolbarTitle?.text = getString(R.string.toolbar_action1)
		}
	}

	/**
	 * The update flag is set before the phase change, so estimation skips the automatic date and
	 * dialog; the date comes from setDataFromTripModel instead.
	 */
	fun orderUpdateUI() {
		mIsAnUpdate = true
		setPanelPhase(PANEL_PHASE_ESTIMATION)
		mToolbarTitle?.text = getString(R.string.toolbar_action2)
	}

    /** Fill the CommandFragment from a TripModel  */
	fun setDataFromTripModel(tripModel: TripList.Booking) {
		logd(TAG, "[UPDATE TRIP] setDataFromTripModel : $tripModel")
		animateDrawerIconToBackIcon(true)
		// When editing, the trip's id and date are taken over, using now when the trip has no
		// timestamp.
		if (mIsAnUpdate) {
			mUpdateId = tripModel.id.toString()
			val cal = Calendar.getInstance()
			val dateTime = tripModel.timestamp ?: cal.timeInMillis
			mDate?.text = timeToStrDate(dateTime)
			mDateTime = dateTime
		}
		// Addresses are rebuilt by the geocoder; UpdateTripAddressResultReceiver later sets the
		// markers, companies and price, so none of them are ready when this method returns.
		if (tripModel.departureLatitude != null && tripModel.departureLongitude != null) {
			val placeModel =
				PlaceModel().apply {
					number = tripModel.number
					latitude = tripModel.departureLatitude
					longitude = tripModel.departureLongitude
					this.placeId = tripModel.departurePlaceId
				}

            logd(
                TAG,
                "[GEOCODER] setDataFromTripModel | Start place = $placeModel" +
                    " | Récupération de l'adresse avec geocoder",
            )
            GeocoderBridge.INSTANCE.getFromLocation(
                requireContext(),
                mUpdateTripResultReceiver,
                placeModel,
                true,
            )
        }

        if (tripModel.destinationLatitude != null && tripModel.destinationLongitude != null) {
            val placeModel =
                PlaceModel().apply {
                    latitude = tripModel.destinationLatitude
                    longitude = tripModel.destinationLongitude
                    street = tripModel.destination
                    placeId = tripModel.destinationPlaceId
                }

			logd(
				TAG,
				"[GEOCODER] setDataFromTripModel | End place = $placeModel" +
					" | Récupération de l'adresse avec geocoder",
			)
			GeocoderBridge.INSTANCE.getFromLocation(
				requireContext(),
				mUpdateTripResultReceiver,
				placeModel,
				false,
			)
		} else {
			// Without a destination the price block hides.
			hidePrice()
		}

		// Find the passenger and vehicle specificities among the trip ids
		var spePassenger: Spe.Value? = null
		var speVehicle: Spe.Value? = null
		// The last id that maps to a passenger spec and the last that maps to a vehicle win; an id
		// that is not a number is logged and skipped.
		for (id in tripModel.arraySpecificIds) {
			logd(TAG, "arraySpecificIds = $id")
			if (id != "") {
				try {
					val spe = getPassengerSpeFromId(id.toInt())
					if (spe != null) {
						spePassenger = spe
					}

					val vehicle = getVehicleSpeFromId(id.toInt())
					if (vehicle != null) {
						speVehicle = vehicle
					}
				} catch (ex: Exception) {
					loge(TAG, "Impossible de caster l'id de la spécificité en int")
				}
			}
		}

		if (spePassenger != null) {
			logd(TAG, "spePassenger = " + spePassenger.label)
			passengersTV?.visibility = View.VISIBLE
			specifPassengers = spePassenger
			setPassengers(spePassenger.label)
		} else {
			setDefaultPassengers()
		}

		// selectVehicleType toggles, so if this vehicle is already selected the call clears it
		// instead.
		if (speVehicle != null) {
			logd(TAG, "speVehicle = " + speVehicle.label)
			selectVehicleType(speVehicle.id)
		} else {
			selectVehicleType(null)
		}

		// Fill constraints (Special Request)
		constraintsRV?.adapter = null
		constraintsRV?.layoutManager = null
		addConstraints()

        // Fill Free Message
		val message = tripModel.message
		// The message is split into a promo code and the rest; the comment field is only
		// overwritten when a rest is found.
		val result = TripUtils.parseCodePromo(message)
		if (result.first != null) {
			setCodePromo(result.first!!)
		} else {
			reinitCodePromo()
		}

		if (result.second != null) {
			commentTV?.setText(result.second)
		}
	}

	/** Clears the current trip and resets the UI  */
	private fun finishTrip() {
		// The local row is deleted by the current trip id before the preferences clear that id.
		mDatabase?.deleteCurrentTrip(BaseActivity.mPreferences.getString("current_trip", null))
		// Reset Loading UI
		goneProgressBar()

		// Reset Ordering State and SharedPreferences
		mOrderingState = 0
		BaseActivity.mPreferences.edit().putString("current_trip", "").putInt("app_state", mOrderingState).apply()

		// Dismiss pending alerts
		AlertHelper.get().cancelAll()
		//  Reset UI
		removeTaxiAndBackToIdlePhase()
	}

    /**
	 * Enregistre la course courante comme dernière course dans le
	 * SharedPreferences, puis la termine
	 */
    internal fun cancelTrip() {
		// "last_trip" is what launch checks to offer the end-trip dialog.
		BaseActivity.mPreferences.edit().putString("last_trip", BaseActivity.mPreferences.getString("current_trip", "")).apply()
		finishTrip()
	}

    /**
	 * Enregistre la course courante comme terminée manuellement dans le
	 * SharedPreferences, puis la termine
	 */
    private fun endTrip() {
		BaseActivity.mPreferences.edit().putString("man_term_trip", BaseActivity.mPreferences.getString("current_trip", "")).apply()
		finishTrip()
	}

	/**
	 * Reveals the green header from its left edge at mid-height out to its larger side: a 1080 by
	 * 200 px header grows from (0, 100) up to radius 1080. The progress hides when the reveal
	 * ends, and a missing header skips everything.
	 */
	private fun rippleEffect() {
		if (bottomSheetTaxiHeadGreen == null) {
			return
		}
		val mpy2 = bottomSheetTaxiHeadGreen!!.height / 2
		val finalRadius = max(bottomSheetTaxiHeadGreen!!.width, bottomSheetTaxiHeadGreen!!.height).toFloat()

		val anim =
			ViewAnimationUtils.createCircularReveal(
				bottomSheetTaxiHeadGreen,
				0,
				mpy2,
				0f,
				finalRadius,
			)
		bottomSheetTaxiHeadGreen?.visibility = View.VISIBLE
		anim.start()
		anim.addListener(
			object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					super.onAnimationEnd(animation)
					bottomSheetTaxiProgress?.visibility = View.GONE
				}
			},
		)
	}

	/**
	 * Initialize bottomSheet buttons behavior.
	 */
	private fun bottomSheetActions(bottomSheet: View) {
		val btnCommanderNow = bottomSheet.findViewById<View>(R.id.button_commander_now)
		val btnCommanderResa = bottomSheet.findViewById<View>(R.id.button_commander_resa)
		// Order-now resumes a live trip according to mOrderingState; otherwise, with a start
		// address, it opens the recap form, whose back button only collapses the panel.
		btnCommanderNow.setOnClickListener {
			when (mOrderingState) {
				APP_STATE_SEARCHING_TAXI -> {
					setPanelPhase(PANEL_PHASE_TRIP_SEARCHING)
					animateDrawerIconToBackIcon(true)
				}
				APP_STATE_ENROUTE, APP_STATE_PAYMENT_FOR_ACCOUNT -> {
					logw(TAG, "bottomSheetActions() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
					setPanelPhase(PANEL_PHASE_PENDING_TRIP)
					animateDrawerIconToBackIcon(true)
				}
				else ->
					if (mSearchbar != null && !mSearchbar!!.isDepartEmpty) {
						// Log event for statistics
						val bundle = Bundle()
						bundle.putString("item_category", "Main")
						bundle.putString("item_name", "Commande pour tout de suite")
						mFirebaseAnalytics?.logEvent("view_item", bundle)

						setPanelPhase(PANEL_PHASE_RECAP)
						animateDrawerIconToBackIcon(true)
						mToolbarTitle?.text = getString(R.string.toolbar_action1)
						mToolbarBackBtn?.setOnClickListener { mSlidingLayout!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED }
					}
			}
		}
		// Order-later always turns the icon into a back arrow, and opens the estimation form only
		// when a start address is set.
		btnCommanderResa.setOnClickListener {
			animateDrawerIconToBackIcon(true)
			if (mSearchbar != null && !mSearchbar!!.isDepartEmpty) {
				// Log event for statistics
				val bundle = Bundle()
				bundle.putString("item_category", "Main")
				bundle.putString("item_name", "Reservation pour plus tard")
				mFirebaseAnalytics?.logEvent("view_item", bundle)

				setPanelPhase(PANEL_PHASE_ESTIMATION)
				mToolbarTitle?.text = getString(R.string.toolbar_action2)
				mToolbarBackBtn?.setOnClickListener { mSlidingLayout!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED }
			}
		}
	}

	/**
	 * Animate drawer arrow / icon to back icon
	 *
	 * @param animate true to animate to the back icon, false to animate back to the drawer icon
	 */
	private fun animateDrawerIconToBackIcon(animate: Boolean) {
		// Feeds 0 to 1, or 1 to 0, into drawerToggle.onDrawerSlide over 500 ms, which morphs the
		// drawer icon; home-as-up is enabled only on the way to the back arrow.
		val slideAnimator =
			if (animate) {
				ValueAnimator.ofFloat(0f, 1f).also {
					// Enable the up ability on your ActionBar.
					BASE_ACTIVITY.supportActionBar?.setDisplayHomeAsUpEnabled(true)
				}
			} else {
				ValueAnimator.ofFloat(1f, 0f)
			}

		slideAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
			val slideOffset = valueAnimator.animatedValue as Float
			BaseActivity.drawerToggle.onDrawerSlide(BaseActivity.mDrawerLayout, slideOffset)
		}

		slideAnimator.interpolator = DecelerateInterpolator()
		slideAnimator.duration = 500
		slideAnimator.start()
	}

	/**
	 * Routes a place to the start or the destination handler.
	 */
	fun setPlace(
		placeModel: PlaceModel,
		isFrom: Boolean,
	) {
		logd(TAG, "[PLACE] setPlace")
		if (isFrom) {
			setFromPlace(placeModel)
		} else {
			setToPlace(placeModel)
		}
	}

	/**
	 * Stores the start place. In recap or estimation it also moves the start marker, refreshes the
	 * price when a destination exists and relaunches the POI and company lookups. The camera
	 * recentres in every phase, on this place only when idle.
	 */
	private fun setFromPlace(placeModel: PlaceModel) {
		logd(TAG, "[PLACE] setFromPlace | placeModel = $placeModel")

		isFromSearch = true
		mSearchbar?.startPlace = placeModel
		logd(TAG, "[PLACE] setFromPlace | panel phase = $PANEL_CURRENT_PHASE")
		if (PANEL_CURRENT_PHASE == PANEL_PHASE_RECAP ||
			PANEL_CURRENT_PHASE == PANEL_PHASE_ESTIMATION
		) {
			setStartMarker(placeModel)
			if (mEndMarker != null) {
				showPrice(true)
			}

			SearchPoi.search(placeModel, morePrecision)
			getAvailable(placeModel.latLng)
		}

		newCameraCenter(true, placeModel)
	}

	/**
	 * The destination marker is draggable; in idle it is placed with alpha 0 and no price is
	 * asked.
	 */
	private fun setToPlace(placeModel: PlaceModel) {
		mSearchbar?.endPlace = placeModel
		setEndMarker(placeModel, true)
		if (PANEL_CURRENT_PHASE != PANEL_PHASE_IDLE) {
			showPrice(true)
		}
		newCameraCenter(false)
	}

    /**
     * Replaces the start marker with a green one at the place, tagged with its place id; a null
     * place keeps the old marker, and without a map the field ends null.
     */
    private fun setStartMarker(placeModel: PlaceModel?, draggable: Boolean = false) {
        if (placeModel == null)
            return
        val placeId: String? = placeModel.placeId
        loge("CommandFragment", "setStartMarker | PlaceId = $placeId")
        // set marker start
        val markerOptions = MarkerOptions().position(placeModel.latLng)
        markerOptions.draggable(draggable)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_green))
        // start marker
        if (mStartMarker != null)
            mStartMarker!!.remove()
        mStartMarker = null
        markerOptions.title(requireContext().getString(R.string.start))
        mStartMarker = if (mMap != null) mMap!!.addMarker(markerOptions) else null
        if (placeId != null)
            mStartMarker?.tag = placeId

    }

    /**
     * Same as setStartMarker for the destination with a red pin, plus the alpha rule below.
     */
    private fun setEndMarker(placeModel: PlaceModel?, draggable: Boolean = false) {
        if (placeModel == null)
            return
        val placeId: String? = placeModel.placeId
        loge("CommandFragment", "setEndMarker | PlaceId = $placeId")
        val markerOptions = MarkerOptions().position(placeModel.latLng)
        markerOptions.draggable(draggable)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_red))
        // end marker
        if (mEndMarker != null)
            mEndMarker!!.remove()
        mEndMarker = null
        markerOptions.title(requireContext().getString(R.string.dest))
        mEndMarker = if (mMap != null) mMap!!.addMarker(markerOptions) else null
        if (placeId != null)
            mEndMarker?.tag = placeId

        // the end marker is only visible in panel phases 1 and 2
        if (mEndMarker != null)
            mEndMarker!!.alpha = if (PANEL_CURRENT_PHASE == PANEL_PHASE_RECAP || PANEL_CURRENT_PHASE == PANEL_PHASE_ESTIMATION) 1f else 0f

    }

    /**
     * Resolves a place id picked in the search into a PlaceModel. Points of interest keep their
     * name; with address components the place goes straight to setPlace, without them it is
     * geocoded from its coordinates. The session token is cleared after every success, including
     * the early returns, since they leave the try through finally, but on failure only for an
     * ApiException.
     */
    fun setSearchBarFromPlaceId(placeId: String?, isFrom: Boolean) {
        if (placeId == null)
            return
        val placeFields =
            listOf(Place.Field.ID, Place.Field.NAME, Place.Field.TYPES, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS)

        loge("CommandFragment", "[PLACE] setSearchBarFromPlaceId | placeId = $placeId")
        val request: FetchPlaceRequest = FetchPlaceRequest
            .builder(placeId, placeFields)
            .setSessionToken(sessionToken)
            .build()

        placesClient?.fetchPlace(request)
            ?.addOnSuccessListener { response: FetchPlaceResponse ->
                try {
                    val mPlace = response.place
                    logd(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | fetchPlace result : $mPlace"
                    )
                    val placeLatLng: LatLng = mPlace.latLng ?: return@addOnSuccessListener
                    // check si POI
                    val placeTypes = (mPlace.placeTypes ?: return@addOnSuccessListener)
                    val placeModel = PlaceModel()

                    if (placeTypes.contains("point_of_interest")) {
                        logd("CommandFragment", "[PLACE] setSearchBarFromPlaceId | is POI")
                        placeModel.name = mPlace.name
                        placeModel.isPOI = true
                    }

                    placeModel.placeId = mPlace.id
                    placeModel.latitude = placeLatLng.latitude
                    placeModel.longitude = placeLatLng.longitude

                    val addressComponents = mPlace.addressComponents

                    if (addressComponents != null) {
                        val addressComponentGoogle = PlaceUtils.getAddressComponents(addressComponents.asList())
                        placeModel.street =  addressComponentGoogle.street.value
                        placeModel.number = addressComponentGoogle.streetNumber
                        placeModel.city =  addressComponentGoogle.city.value
                        placeModel.zipCode = addressComponentGoogle.postalCode
                        placeModel.countryName = addressComponentGoogle.country
                        logd("CommandFragment", "[PLACE] setSearchBarFromPlaceId | placeModel = $placeModel")
                        setPlace(placeModel, isFrom)
                    }else {
                        val context = requireContext()
                        // Call the GeoCoder API to get address from the geopoint
                        GeocoderBridge.INSTANCE.getFromLocation(context, searchAddressResultReceiver, placeModel, isFrom)
                    }

                } catch (e: RuntimeException) {
                    loge(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | Une erreur est survenue lors de la récupération de l'adresse : ${e.message}"
                    )
                } finally {
                    sessionToken = null
                    loge(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | Fin de la session, sessionToken mis à null"
                    )
                }
            }
            ?.addOnFailureListener { exception: Exception ->
                if (exception is ApiException) {
                    val statusCode = exception.statusCode
                    loge(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | Place not found: " + exception.message + " - Status code = " + statusCode
                    )
                    try
                    {
                        // A snackbar on the content view, or a toast when that cannot be shown.
                        val view: View = requireActivity().findViewById(android.R.id.content)
                        val snackBar = SnackBar(view)
                        snackBar.show(
                            getString(R.string.error_req),
                            BaseTransientBottomBar.LENGTH_LONG
                        )
                    }catch (
                            ex : Exception
                    ) {
                        val toast = Toast.makeText(
                            context,
                            getString(R.string.error_req),
                            Toast.LENGTH_LONG
                        )
                        toast.show()
                    }

                    loge(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | Fin de la session, sessionToken mis à null"
                    )
                    sessionToken = null
                }
            }
    }

    /**
     * Sends a favourite to the server. Absent fields become the text "null" through toString, and
     * an empty street is replaced by the place name; AddFavoriteListener handles the answer.
     */
    fun addFavoriteWith(placeModel: PlaceModel?) {
        Utils.logi("CommandFragment", "add favorite With placeModel : $placeModel")
        if (placeModel == null)
            return

        val placeId: String? = placeModel.placeId
        val number: String = placeModel.number.toString()
        val name: String = placeModel.givenName.toString()
        var street: String = placeModel.street.toString()
        street = if (placeModel.street == "") placeModel.name.toString() else street
        val city: String = placeModel.city.toString()
        val zipCode: String = placeModel.zipCode.toString()
        val latitude: String = placeModel.latitude.toString()
        val longitude: String = placeModel.longitude.toString()

        // Favorites go as multipart form data with Basic auth; AddFavoriteListener
        // handles the response.
        val request = Network.Builder.post(URL.FAVORITES)
            .setTag(UrlTag.FAVORITES)
            .setContentType("multipart/form-data")
            .addHeaders("Authorization", "Basic ${Network.authStr}")
            .addBodyParameter("placeId", placeId)
            .addBodyParameter("name", name)
            .addBodyParameter("number", number)
            .addBodyParameter("street", street)
            .addBodyParameter("city", city)
            .addBodyParameter("zipcode", zipCode)
            .addBodyParameter("latitude", latitude)
            .addBodyParameter("longitude", longitude)

        Network.request(request)
            .getAsJSONObject(AddFavoriteListener(placeModel, this))
    }

    /**
     * Asks for a price in recap or estimation only; callers make sure both markers exist, as they
     * are read with !!. The loader shows only when estimation is enabled. The token is checked on
     * a background thread, then refreshed, then fetched anew; if all fail, no request is sent and
     * the price views stay as they were.
     */
    private fun showPrice(updateDirection: Boolean = false, updateTime: Boolean = false) {
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_ESTIMATION || PANEL_CURRENT_PHASE == PANEL_PHASE_RECAP) {
            priceProgress?.visibility =
                if (ConfigData.estimatePrice) View.VISIBLE else View.GONE
            priceContainer?.visibility = View.GONE

            // An immediate order is priced for the current time.
            val dateTime = if (mDateTime == 0L) Date().time else mDateTime

            // on réalise l'appel au service d'e calcul du prix
            val startPlaceId: String? = mStartMarker?.tag?.toString()
            val endPlaceId: String? = mEndMarker?.tag?.toString()

            logw("CommandFragment", "estimate price | start PlaceId = " + startPlaceId + " - end PlaceId = " + endPlaceId + " - time = " + dateTime)

            val request = EstimatePriceRequest(mStartMarker!!.position.latitude,
                mStartMarker!!.position.longitude, startPlaceId, mEndMarker!!.position.latitude,
                mEndMarker!!.position.longitude, endPlaceId, Utils.getTimeISO8601(dateTime))


            thread {
                if (!TokenRequest.accessTokenIsValid()) {
                    if (!TokenRequest.accesToken(true)) {
                        if (!TokenRequest.accesToken()) {
                            loge("CommandFragment", "Impossible de récupérer le token")
                            return@thread
                        }
                    }
                }
                try {
                    val builderStartReq = Network.Builder.postHub(URL.ESTIMATE_PRICE).setTag(UrlTag.ESTIMATE_PRICE)
                        .setContentType("application/json")
                        .addHeaders(
                            "Authorization", "Bearer ${Variables.TOKEN.TOKEN?.access_token}"
                        )
                        .addHeaders(
                            "Domain-Id", "capitoletaxi"
                        )
                        .addJSONObjectBody(request.toJsonRequest())
                    Network.request(builderStartReq)
                        .getAsJSONObject(
                            PriceEstimateListener(
                                this,
                                updateDirection, dateTime, updateTime
                            )
                        )
                } catch (e: JSONException) {
                    // A body that cannot be built shows the unavailable price and drops the price
                    // id.
                    activity?.runOnUiThread {
                        priceValueTV?.setText(R.string.unavailable)
                        priceId = null
                        priceDescTV?.visibility = View.GONE
                        priceInfoTV?.visibility = View.GONE
                        priceProgress?.visibility = View.GONE
                        priceContainer?.visibility =
                            if (ConfigData.estimatePrice) View.VISIBLE else View.GONE
                        // The panel height is measured again after the next layout pass.
                        priceContainer?.post { refreshPanelHeight() }
                    }
                }
            }
        }
    }

    /**
     * The height is only recomputed where the order panel is in use.
     */
    fun hidePrice() {
        priceContainer?.visibility = View.GONE
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_RECAP || PANEL_CURRENT_PHASE == PANEL_PHASE_ESTIMATION) {
            refreshPanelHeight()
        }
    }

    /**
     * The title fades up by 16 dp after 150 ms, takes the found text, jumps to 16 dp below and
     * slides back to 0; meanwhile the found text or the status label, whichever applies, hides and
     * moves up.
     */
    private fun hideToolbarTitle() {
        mToolbarTitle!!.animate()
            .setStartDelay(150L)
            .alpha(0f)
            .y(convertDpToPixel(-16, Variables.BASE_ACTIVITY).toFloat())
            .setDuration(300L)
            .setInterpolator(BaseActivity.interpolatorOut)
            .withEndAction {
                if (mToolbarTitle != null)
                    mToolbarTitle!!.text = foundTxt?.text.toString()
                mToolbarTitle!!.animate().y(convertDpToPixel(16, Variables.BASE_ACTIVITY).toFloat()).duration = 0
                mToolbarTitle!!.animate()
                    .setStartDelay(0)
                    .withEndAction {
                        mToolbarTitle!!.animate().alpha(1f).y(0f).setDuration(300L)
                            .setInterpolator(BaseActivity.interpolatorIn)
                            .start()
                    }
                    .start()
            }.start()
        // The found text is used once a taxi is found, the status label before.
        if (mTaxiFound) {
            if (foundTxt != null)
                foundTxt!!.visibility = View.GONE
            foundTxt!!.animate().y(convertDpToPixel(-16, Variables.BASE_ACTIVITY).toFloat()).duration = 300L
            foundTxt!!.animate()
                .setInterpolator(BaseActivity.interpolatorOut)
                .start()
        } else {
            if (mLibelle != null)
                mLibelle!!.visibility = View.GONE
            mLibelle!!.animate().y(convertDpToPixel(-16, Variables.BASE_ACTIVITY).toFloat()).duration = 300L
            mLibelle!!.animate()
                .setInterpolator(BaseActivity.interpolatorOut)
                .start()
        }
    }

    /**
     * Reverse of hideToolbarTitle: the title fades down, becomes the trip title, jumps above and
     * slides back, then the found text (to 0 dp) or the status label (to 25 dp) returns.
     */
    private fun showToolbarTitle() {
        mToolbarTitle!!.animate().setStartDelay(150)
            .alpha(0f).setDuration(300).setInterpolator(BaseActivity.interpolatorIn)
        mToolbarTitle!!.animate().y(Utils.convertDpToPixel(16,  Variables.BASE_ACTIVITY).toFloat())
            .setDuration(300)
            .setInterpolator(BaseActivity.interpolatorIn).withEndAction {
                if (mToolbarTitle != null) {
                    mToolbarTitle!!.text =
                        getString(R.string.toolbar_action3)
                }
                mToolbarTitle!!.animate()
                    .y(Utils.convertDpToPixel(-16, Variables.BASE_ACTIVITY).toFloat())
                    .setDuration(0)
                    .setStartDelay(0).withEndAction {
                        mToolbarTitle!!.animate().setStartDelay(150)
                            .alpha(1f).y(0f).setDuration(300)
                            .setInterpolator(BaseActivity.interpolatorOut).start()
                        if (mTaxiFound) {
                            if (foundTxt != null)
                                foundTxt!!.visibility = View.VISIBLE
                            foundTxt!!.animate()
                                .y(Utils.convertDpToPixel(0, Variables.BASE_ACTIVITY).toFloat())
                                .setDuration(300)
                                .setInterpolator(BaseActivity.interpolatorIn).start()

                        } else {
                            if (mLibelle != null)
                                mLibelle!!.visibility = View.VISIBLE
                            mLibelle!!.animate()
                                .y(Utils.convertDpToPixel(25, Variables.BASE_ACTIVITY).toFloat())
                                .setDuration(300)
                                .setInterpolator(BaseActivity.interpolatorIn).start()
                        }

                    }.start()
            }.start()
    }

    /**
     * Idle: centres only when a place is given. Other phases: nothing without a start marker; the
     * start alone is centred at the default zoom, otherwise the camera fits start, end and taxi
     * with a 50 dp margin. The start hides while paying and the end hides en route, both then
     * leaving the bounds. Padding is set before the 1000 ms animation so the animation uses it.
     */
    private fun newCameraCenter(isFrom: Boolean = false, placeModel: PlaceModel? = null) {
        Utils.logw("CommandFragment", "newCameraCenter - isFrom = $isFrom - placeModel = $placeModel")
        var update: CameraUpdate? = null
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_IDLE) {
            if (placeModel?.getLatLng() != null) {
                val cameraPosition: CameraPosition = CameraPosition.Builder()
                    .target(placeModel?.getLatLng()!!).zoom(Variables.DEFAULT_MAP_ZOOM).build()
                update = CameraUpdateFactory.newCameraPosition(cameraPosition)
            }
        } else {
            // 42% of the screen height, e.g. 840 px on a 2000 px screen, used as bottom padding
            // while the trip panel is anchored.
            val canvas: Double =
                Utils.screenSize(Variables.BASE_ACTIVITY).y * 0.42

            if (mStartMarker != null) {
                if (mEndMarker == null && mTaxiMarker == null) {
                    if (mSlidingUpPanelAnchored) {
                        setMapPadding(0, 140, 0, canvas.toInt())

                        val cameraPosition: CameraPosition =
                            CameraPosition.Builder().target(mStartMarker!!.position)
                                .zoom(Variables.DEFAULT_MAP_ZOOM)
                                .build()
                        update = CameraUpdateFactory.newCameraPosition(cameraPosition)
                    } else {
                        val cameraPosition: CameraPosition =
                            CameraPosition.Builder().target(mStartMarker!!.position)
                                .zoom(Variables.DEFAULT_MAP_ZOOM)
                                .build()
                        update = CameraUpdateFactory.newCameraPosition(cameraPosition)
                        if (mSearchbar != null && mSearchbar!!.isVisible) {
                            if (mDestinationView != null && mDestinationView!!.visibility == View.VISIBLE) {
                                setMapPadding(0, 140, 0, mSlidingLayout!!.panelHeight)
                            } else {
                                setMapPadding(0, 82, 0, mSlidingLayout!!.panelHeight)
                            }
                        } else {
                            setMapPadding(0, 80, 0, mSlidingLayout!!.panelHeight)
                        }

                    }

                } else {
                    val builder = LatLngBounds.Builder()
                    if (mOrderingState != APP_STATE_PAYMENT_FOR_ACCOUNT) {
                        if (mStartMarker?.alpha != 1f)
                            mStartMarker?.alpha = 1f

                        builder.include(mStartMarker!!.position)
                    } else {
                        if (mStartMarker?.alpha != 0f)
                            mStartMarker?.alpha = 0f
                    }
                    if (mEndMarker != null
                        && mOrderingState != APP_STATE_ENROUTE
                    ) {
                        if (mEndMarker?.alpha != 1f)
                            mEndMarker?.alpha = 1f

                        builder.include(mEndMarker!!.position)
                    } else {
                        if (mEndMarker?.alpha != 0f)
                            mEndMarker?.alpha = 0f
                    }

                    if (mTaxiMarker != null && mTaxiMarker!!.latitude != null && mTaxiMarker!!.longitude != null) {
                        builder.include(
                            LatLng(
                                mTaxiMarker!!.latitude!!,
                                mTaxiMarker!!.longitude!!
                            )
                        )
                    }

                    val bounds = builder.build()

                    if (mSlidingUpPanelAnchored) {
                        update = CameraUpdateFactory.newLatLngBounds(bounds, dp2px(50.0))
                        setMapPadding(0, 140, 0, canvas.toInt())
                    } else {
                        update = CameraUpdateFactory.newLatLngBounds(bounds, dp2px(50.0))
                        if (mSearchbar != null && mSearchbar!!.isVisible) {
                            if (mDestinationView != null && mDestinationView!!.visibility == View.VISIBLE) {
                                setMapPadding(0, 140, 0, mSlidingLayout!!.panelHeight)
                            } else {
                                setMapPadding(0, 82, 0, mSlidingLayout!!.panelHeight)
                            }
                        } else {
                            setMapPadding(0, 80, 0, mSlidingLayout!!.panelHeight)
                        }
                    }
                }
            } else {
                return
            }
        }

        // NewCameraCenterCallback receives isFrom for when the animation ends.
        if (update != null && mMap != null) {
            mMap!!.animateCamera(update,1000, NewCameraCenterCallback(isFrom, this))
        }
    }

    fun clearPolylines() {
        MapUtils.clearDirection()
        MapUtils.clearSource()
        MapUtils.clearDest()
    }

    /**
     * Rounds to nearest: 50 dp at density 2.625 is 131.25, plus 0.5 gives 131.75, truncated to 131
     * px.
     */
    private fun dp2px(dp: Double): Int {
        val scale = resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Resets the crosshair offset in 100 ms and fades its shadow out in 200 ms.
     */
    fun updateCrosshair() {
        crosshairBtn!!
            .animate()
            .translationY(0f)
            .translationX(0f)
            .setDuration(100)
            .setInterpolator(BaseActivity.interpolatorOut)
            .start()
        crosshairShadow?.animate()
            ?.alpha(0f)
            ?.setDuration(200)
            ?.start()
    }

    /**
     * Builds the map-state listener; it needs both the map and its fragment to exist.
     */
    private fun setMapStateListener() {
        CommandMapStateListener(this, mMap!!, mapFragment!!, Variables.BASE_ACTIVITY)
    }

    /**
     * Appeler /radar pour obtenir les taxis de la zone visible
     */
    fun requestRadar(inCommand: Boolean = false) {
        // The token is checked and renewed off the main thread; the map is read on the UI thread,
        // where the radius and the query are built around the camera target.
        thread {
            /**
             * Vérifie le token ou en demande un nouveau
             */
            if (!TokenRequest.accessTokenIsValid() && !TokenRequest.accesToken(true)) {
                if(!TokenRequest.accesToken()) {
                    Utils.loge(TAG, "Impossible de r\u00e9cup\u00e9rer le token")
                    return@thread
                }
            }

            activity?.runOnUiThread {
                Utils.loge(TAG,"RADAR")

                // Corners come from the visible region of the map projection.
                val farRight = mMap!!.projection.visibleRegion.farRight
                val nearLeft = mMap!!.projection.visibleRegion.nearLeft

                // Distance (haversine) entre les coins de la zone visible, en mètres, divisée par 2
                val dLat = Math.toRadians(nearLeft.latitude - farRight.latitude)
                val dLng = Math.toRadians(nearLeft.longitude - farRight.longitude)
                val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(farRight.latitude)) * Math.cos(Math.toRadians(nearLeft.latitude)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2)
                // Half the distance between the visible corners, in metres as the comment above
                // says: a 4 km diagonal gives a 2000 m radius around the camera target.
                val radius = ((2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 3958.75 * 1609).toFloat() / 2).toInt()

                Network.request(Network.Builder.getHub(URL.RADAR)
                        .setTag(UrlTag.RADAR)
                        .addHeaders("Authorization", "Bearer " + Variables.TOKEN.TOKEN?.access_token)
                        .addHeaders("Domain-Id", "capitoletaxi")
                        .addQueryParameter("latitude", mMap!!.cameraPosition.target.latitude.toString())
                        .addQueryParameter("longitude", mMap!!.cameraPosition.target.longitude.toString())
                        .addQueryParameter("radius", radius.toString()))
                        .getAsOkHttpResponseAndJSONArray(RadarResponseListener(inCommand, this))
            }
        }
    }

    /***
     * Update : Liste des entreprises sur une zone
     */
    private fun getAvailable(latLng: LatLng?) {
        // Only with several groups or national coverage, and only with a start point. On success
        // the company list, payments and vehicles are rebuilt on the UI thread.
        if(!ConfigData.multiGroups && !ConfigData.couvertureNationale)
            return
        latLng ?: return
        thread {
            if(ConfigRequest.getAvailable(latLng)) {
                runOnUI {
                    updateAvailableCompanies()
                    updatePayments()
                    updateVehicles()
                }
            }
        }
    }

    /**
     * With an empty field, leaving a start search returns to idle and leaving a destination search
     * drops the end marker. The search then closes, ending the place session, and the camera
     * recentres.
     */
    fun closeAddressSearch() {
        if (mAddressEditText?.text?.length == 0) {
            if (IS_SEARCHING_FROM) {
                Utils.logw(TAG, "closeAddressSearch() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                setPanelPhase(PANEL_PHASE_IDLE)
            }
            else {
                mEndMarker?.remove()
                mEndMarker = null
            }
        }
        setSearchAddress(false, true)
        mSearchbar?.setVisible()
        changeInfoMsgVisibility(true)
        newCameraCenter()
    }

    /**
     * Posted, so it runs after the caller's current work.
     */
    fun backToIdlePhase() {
        Utils.logw(TAG, "backToIdlePhase() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        runOnUI {
            setPanelPhase(PANEL_PHASE_IDLE)
        }
    }

    /**
     * Drops the followed taxi marker and applies the idle phase, both on the main thread and in
     * that order.
     */
    fun removeTaxiAndBackToIdlePhase() {
        runOnUI {
            mTaxiMarker?.marker?.remove()
            mTaxiMarker = null
            Utils.logw(TAG, "removeTaxiAndBackToIdlePhase() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
            setPanelPhase(PANEL_PHASE_IDLE)
        }
    }

    /**
     * Masque les actions et affiche le message hors couverture
     */
    fun disableCommandPanel() {
        runOnUI {
            actionsLayout?.visibility = View.GONE
            noCoverageLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Affiche les actions et masque le message hors couverture
     */
    fun enableCommandPanel() {
        runOnUI {
            actionsLayout?.visibility = View.VISIBLE
            noCoverageLayout?.visibility = View.GONE
        }
    }

    /**
     * Définir le padding de la carte (left, top, right en dp, bottom en px)
     */
    private fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Every side gets 4 dp extra, and bottom is already in pixels. At density 2, (0, 88, 0,
        // 176 px) gives left 8, top 184, right 8 and bottom 184 px.
        mMap?.setPadding(
                dp2px((left + 4).toDouble()), dp2px((top + 4).toDouble()),
                dp2px((right + 4).toDouble()), bottom + dp2px(4.0))
    }

    /**
     * Affiche ou masque le viseur au centre de la carte
     */
    private fun setCrosshairVisible(visible: Boolean) {
        // Showing the crosshair first flies the camera to the old start marker, then removes that
        // marker and hides the destination.
        if (visible) {
            if (mMap != null) {
                setMyLocation(true)
                setMapPadding(0, 72 + 16, 0,
                        dp2px(88.0))
                mStartMarker?.let {
                    mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                            .target(it.position)
                            .zoom(Variables.DEFAULT_MAP_ZOOM)
                            .build()))
                }
            }
            mStartMarker?.remove()
            mStartMarker = null
            mEndMarker?.alpha = 0f
            crosshairBtn?.visibility = View.VISIBLE
            crosshairBtn?.animate()?.alpha(1f)?.setDuration(100)?.start()
        }
        else {
            // Hiding it puts the start marker back from the search bar's start place and shows the
            // destination again.
            setMyLocation(false)
            mEndMarker?.let { it.alpha = 1f }
            crosshairBtn?.animate()?.alpha(0f)?.setDuration(100)?.withEndAction { crosshairBtn?.visibility = View.GONE }?.start()
            crosshairShadow?.animate()?.alpha(0f)?.start()
            setStartMarker(mSearchbar?.startPlace)
        }
    }

    /**
     * Enregistre la dernière position et recentre la carte si le panneau est en phase 0
     */
    fun setLocation(location: Location?) {
        // The position is always saved; only the idle phase follows it, keeping the current zoom.
        if (location != null && mMap != null) {
            val latLng = LatLng(location.latitude, location.longitude)
            BaseActivity.mPreferences.edit()
                    .putDouble(Variables.MY_LOCATION.LAST_POS_LAT, location.latitude)
                    .putDouble(Variables.MY_LOCATION.LAST_POS_LNG, location.longitude)
                    .apply()
            if (PANEL_CURRENT_PHASE == PANEL_PHASE_IDLE) {
                val position = CameraPosition.Builder()
                        .target(latLng)
                        .zoom(mMap!!.cameraPosition.zoom)
                        .build()
                mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))
            }
        }
    }

    /**
     * SERVICES
     */

    fun updateTaxiPos(taxiModel: TaxiModel) {

        // Follows the assigned taxi in the pending phase only; other phases return before the
        // camera is touched.
        var lat = taxiModel.driverLatitude
        var lng = taxiModel.driverLongitude

        Utils.logw("CommandFragment", "updateTaxiPos PANEL_CURRENT_PHASE = " + PANEL_CURRENT_PHASE)

        if (PANEL_CURRENT_PHASE == PANEL_PHASE_PENDING_TRIP) {

            // A zero coordinate is treated as no position at all.
            if (lat == 0.0 || lng == 0.0) {
                return
            }

            // The first usable position creates the marker with a random heading and an empty
            // company name, timestamped now.
            if (mTaxiMarker == null || mTaxiMarker?.marker == null || mTaxiMarker?.latitude == null || mTaxiMarker?.longitude == null ) {
                val options = MarkerOptions().position(LatLng(lat, lng))
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi_test_6))
                options.title("Taxi")
                options.anchor(0.5f, 0.5f)
                val randomBearing = MapUtils.getRandomBearing()
                options.rotation(randomBearing)
                val taxi = Taxi(taxiModel.taxi, lat, lng, "", System.currentTimeMillis())
                taxi.startRotation = randomBearing
                mTaxiMarker = taxi
                mTaxiMarker?.marker = mMap?.addMarker(options)
            }
            else {

                val currentTime = System.currentTimeMillis()
                Utils.loge("CommandFragment", "============ [MODE SUIVI] [Taxi ${mTaxiMarker?.cabId}] ============")
                Utils.logd("CommandFragment", "old latitude = " + mTaxiMarker?.latitude + " / new latitude = " + lat)
                Utils.logd("CommandFragment", "old longitude = " + mTaxiMarker?.longitude + " / new longitude = " + lng)

                // The marker is only moved when both coordinates changed
                if (mTaxiMarker?.latitude == lat || mTaxiMarker?.longitude == lng) {
                    Utils.logw("CommandFragment", "La nouvelle localisation est identique à la précédente")
                }
                else {
                    // Elapsed time since the previous update of this taxi.
                    val tempsEcoule = currentTime - mTaxiMarker?.currentTime!!
                    Utils.logd("CommandFragment", "old time = " + mTaxiMarker?.currentTime + " -  current time = " + currentTime + " donc temps écoulé = " + tempsEcoule)

                    // getSpeed receives the distance in km and the elapsed hours, and the log
                    // reads its result as km/h; only a value above 10 moves the marker and turns
                    // it towards the new bearing.
                    val temps = Utils.convertMillisToHours(tempsEcoule)
                    Utils.logd("CommandFragment", "Time elapsed : $temps heures")

                    val vitesse = MapUtils.getSpeed(MapUtils.getDistanceFromLatLonInKm(mTaxiMarker?.latitude!!, mTaxiMarker?.longitude!!, lat, lng), temps)
                    Utils.logw("CommandFragment", "La vitesse est de ${vitesse}Km/h")

                    if (vitesse <= 10) {
                        Utils.logw("CommandFragment", "La vitesse est inférieure à 10 km/h")
                    }
                    else {
                        val finalLocation = Location("finalTaxiPosition")
                        finalLocation.latitude = lat
                        finalLocation.longitude = lng

                        val bearingValue = MapUtils.getBearing(LatLng(mTaxiMarker?.latitude!!, mTaxiMarker?.longitude!!), LatLng(lat, lng))
                        Utils.logd("CommandFragment", "bearing = ${bearingValue}")

                        moveVehicle(mTaxiMarker!!, finalLocation)

                        if (!bearingValue.isNaN()) rotateMarker(mTaxiMarker!!, bearingValue)

                    }
                }

                // The timestamp is refreshed on every update, whether the marker moved or not.
                mTaxiMarker?.currentTime = currentTime

            }


        }
        else {
            return
        }

        newCameraCenter()

    }

    /**
     * Columns are fitted to 110 dp cells. The adapter shows the configuration's constraint
     * objects, the same ones resquestTrip reads. An empty list hides the grid, and without an
     * application context nothing changes.
     */
    private fun addConstraints() {

        // adjust grid column count according to screen size
        val selectedColumnWidth = 110
        val context = MainApplication.instance?.applicationContext

        if (context != null) {
            val gridCols = Utils.calculateNbOfColumns(context, selectedColumnWidth)
            constraintsRV?.layoutManager = GridLayoutManager(context, gridCols)
            val constraints = ConfigData.getCurrentCompanyConfig().constraints
            if (constraints.isEmpty()) {
                constraintsRV?.visibility = View.GONE
            } else {
                constraintsRV?.visibility = View.VISIBLE
                constraintsRV?.adapter = EditableConstraintAdapter(constraints, context)
            }
        }
    }

    /**
     * Each vehicle row shows only when the configuration has that type, with its own label or the
     * default text; the configured default vehicle is then selected, subject to
     * selectVehicleType's toggle.
     */
    private fun updateVehicles() {
        val berline = ConfigData.getVehicleSpeFromId(Variables.SPE.ID.VEHICLE.BERLINE)
        if (berline != null) {
            mTypeBerline?.visibility = View.VISIBLE
            Utils.logd("CommandFragment", "berline label = ${berline.label}")
            mTypeBerlineText?.text = berline.label ?: getString(R.string.car_type_berline)
        } else {
            mTypeBerline?.visibility = View.GONE
        }

        val breakTaxi = ConfigData.getVehicleSpeFromId(Variables.SPE.ID.VEHICLE.BREAK)
        if (breakTaxi != null) {
            mTypeBreak?.visibility = View.VISIBLE
            Utils.logd("CommandFragment", "break label = ${breakTaxi.label}")
            mTypeBreakText?.text = breakTaxi.label ?: getString(R.string.car_type_break)
        } else {
            mTypeBreak?.visibility = View.GONE
        }

        val monospace = ConfigData.getVehicleSpeFromId(Variables.SPE.ID.VEHICLE.MONOSPACE)
        if (monospace != null) {
            mTypeMonospace?.visibility = View.VISIBLE
            mTypeMonospaceText?.text =  monospace.label ?: getString(R.string.car_type_mpv)
        } else {
            mTypeMonospace?.visibility = View.GONE
        }

        val van = ConfigData.getVehicleSpeFromId(Variables.SPE.ID.VEHICLE.VAN)
        if (van != null) {
            mTypeVan?.visibility = View.VISIBLE
            mTypeVanText?.text =  van.label ?: getString(R.string.car_type_van)
        } else {
            mTypeVan?.visibility = View.GONE
        }

        val pmr = ConfigData.getVehicleSpeFromId(Variables.SPE.ID.VEHICLE.PMR)
        if (pmr != null) {
            mTypePmr?.visibility = View.VISIBLE
            mTypePmrText?.text =  pmr.label ?: getString(R.string.car_type_pmr)
        } else {
            mTypePmr?.visibility = View.GONE
        }

        val greenTaxi = ConfigData.getVehicleSpeFromId(Variables.SPE.ID.VEHICLE.GREEN)
        if (greenTaxi != null) {
            mTypeGreen?.visibility = View.VISIBLE
            mTypeGreenText?.text =  greenTaxi.label ?: getString(R.string.car_type_green)
        } else {
            mTypeGreen?.visibility = View.GONE
        }

        selectVehicleType(defaultVehicleOption())
    }

    /**
     * Refreshes every payment row from the configuration, then selects a default method again.
     */
    private fun updatePayments() {
        updatePayment(
            PAYMENT_BORD,
            mPaymentMethod,
            mPaymentMethodText,
            getString(R.string.payment_onboard)
        )
        updatePayment(
            PAYMENT_ESPECES,
            mPaymentEspeces,
            mPaymentEspecesText,
            getString(R.string.payment_especes)
        )
        updatePayment(
            PAYMENT_CB_ONBOARD,
            mPaymentCbOnBoard,
            mPaymentCbOnBoardText,
            getString(R.string.payment_cb_onboard)
        )
        updatePayment(
            PAYMENT_AMEX,
            mPaymentAmex,
            mPaymentAmexText,
            getString(R.string.payment_amex)
        )
        mPaymentMethodCC?.visibility =
                if (showPaiementCbInApp()) View.VISIBLE else View.GONE

        updatePaiementEnCompte()

        selectDefaultPayment()
    }

    /**
     * A payment row shows only when its spec exists, labelled by the spec or by the default text.
     */
    private fun updatePayment(
        speId: Int,
        layout: View?,
        descLayout: TextView?,
        defaultDescTxt: String
    ) {
        val payment = ConfigData.getPaymentSpeFromId(speId)
        layout?.visibility = if (payment != null) View.VISIBLE else View.GONE
        descLayout?.text = if (payment != null) payment.label else defaultDescTxt
    }

    /**
     * Company names are bold in the accent colour and joined by the second text: [A, B, C] gives
     * the first text, then A, txt2, B, txt2, C.
     */
    private fun updateAvailableCompanies() {
        if (ConfigData.getAvailableCompanies().isEmpty()) {
            mAvailableCompaniesText?.text = getString(R.string.no_company_available)
        } else {
            val builder =
                    SpannableStringBuilder().append(
                        getString(R.string.company_available_txt_1) +
                                " "
                    )
            val list = ConfigData.getAvailableCompanies()
            val suffix = " " + getString(R.string.company_available_txt_2) + " "
            list.forEachIndexed { index, company ->
                val spann = SpannableStringBuilder(company)
                spann.setSpan(StyleSpan(Typeface.BOLD), 0, company.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spann.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorAccent)), 0, company.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.append( spann)
                if (index < list.size - 1) {
                    builder.append(suffix)
                }
            }
            mAvailableCompaniesText?.text = builder
        }
    }

    private fun updateDestHint() {
        if (ConfigData.destinationRequiered)
            mSearchbar?.setArriveeHint(getString(R.string.dest_address_req))
        else
            mSearchbar?.setArriveeHint(getString(R.string.dest_address))
    }

    private fun updateCompaniesLayout() {
        if (ConfigData.couvertureNationale) {
            mAvailableCompaniesLayout?.visibility = View.VISIBLE
        } else {
            mAvailableCompaniesLayout?.visibility = View.GONE
        }
    }

    /**
     * Uses the configured message, or the default text when it is blank or missing.
     */
    private fun updateInfoMsgText() {
        val tv = mCustomMsg?.findViewById<TextView>(R.id.text)

        val finalMsg = ConfigData.messageAppNationale
        if (finalMsg.isNullOrBlank()) {
            tv?.text = getString(R.string.app_nationale_info)
        } else {
            tv?.text = ConfigData.messageAppNationale
        }
    }

    // Promo code
    private fun reinitCodePromo() {
        // Removing the code hides the chip and brings the entry field back.
        mCodePromoChip.visibility = View.GONE
        mCodePromoChip.text = null
        mCodePromoSaisieLayout.visibility = View.VISIBLE
    }

    private fun setCodePromo(codePromo: String?) {
        // Showing a code hides the entry field and clears its text and error.
        mCodePromoChip.text = codePromo
        mCodePromoChip.visibility = View.VISIBLE
        mCodePromoSaisieLayout.visibility = View.GONE
        mCodePromoText.text = null
        mCodePromoText.error = null
    }

    /**
     * The company default wins unless it is 0; then on-account payment if offered and active at
     * the last check, then in-app card if offered, else no payment.
     */
    private fun defaultMethodPayment(): Int {
        return if (ConfigData.currentCompanyConfig.settings.defaultPaymentOption != 0) ConfigData.currentCompanyConfig.settings.defaultPaymentOption
        else when {
            showPaiementEnCompte() && paymentInAccountActivated ->
                PAYMENT_EN_COMPTE
            showPaiementCbInApp() ->
                PAYMENT_CB_IN_APP
            else -> Variables.PAYMENT_NULL
        }
    }

    private fun defaultVehicleOption(): Int? = ConfigData.defaultVehicleOption

    /**
     * The saved choice is kept when set and allowed by the configuration, otherwise the company
     * default is used; that id is then applied only if its row is offered, on-account also needing
     * activation now, and anything else ends with no payment.
     */
    private fun selectDefaultPayment() {
        Utils.logd(TAG, "[PAYMENT] selectDefaultPayment")
        var paymentMethod = BaseActivity.mPreferences.getInt("paiement_method", Variables.PAYMENT_NULL)
        Utils.logd(
            TAG,
            "[PAYMENT] selectDefaultPayment | saved default payment : $paymentMethod"
        )

        val defaultMethodPayment = defaultMethodPayment()
        Utils.logd(
            TAG,
            "[PAYMENT] selectDefaultPayment | company default payment : $defaultMethodPayment"
        )

        if (paymentMethod == Variables.PAYMENT_NULL || !ConfigData.paymentIsAllowed(paymentMethod)) {
            Utils.logd(
                TAG,
                "[PAYMENT] selectDefaultPayment | saved default payment not valid, set company default payment"
            )
            paymentMethod = defaultMethodPayment
        } else {
            Utils.logd(TAG, "[PAYMENT] selectDefaultPayment | saved default payment valid")
        }

        Utils.logw(TAG, "[PAYMENT] Final default payment : $paymentMethod")
        when (paymentMethod) {
            PAYMENT_BORD -> if (showPaiementABord()) {
                selectPaiementABord()
            } else {
                onNoPaymentClick()
            }
            PAYMENT_EN_COMPTE -> if (showPaiementEnCompte() && activatePaiementEnCompte(Date().time)) {
                selectPaiementEnCompte()
            } else {
                onNoPaymentClick()
            }
            PAYMENT_ESPECES -> if (showPaiementEspeces()) {
                selectPaiementEspeces()
            } else {
                onNoPaymentClick()
            }
            PAYMENT_CB_ONBOARD -> if (showPaiementCbOnboard()) {
                selectPaiementCbOnBoard()
            } else {
                onNoPaymentClick()
            }
            PAYMENT_AMEX -> if (showPaiementAmex()) {
                selectPaiementAmex()
            } else {
                onNoPaymentClick()
            }
            PAYMENT_CB_IN_APP -> if (showPaiementCbInApp()) {
                selectPaiementCbInApp(true)
            } else {
                onNoPaymentClick()
            }
            else -> onNoPaymentClick()
        }

    }

    /**
     * User choice: an offered id is applied, a refused one shows a toast and keeps the current
     * selection. PAYMENT_NULL clears the selection; other ids are ignored.
     */
    private fun checkSelectedPayment(selectedPayment: Int?) {
        Utils.logw(TAG, "checkSelectedPayment : $selectedPayment")
        when (selectedPayment) {
            PAYMENT_BORD -> if (showPaiementABord()) {
                selectPaiementABord()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_EN_COMPTE -> if (showPaiementEnCompte() && activatePaiementEnCompte(Date().time)) {
                selectPaiementEnCompte()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_ESPECES -> if (showPaiementEspeces()) {
                selectPaiementEspeces()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_CB_ONBOARD -> if (showPaiementCbOnboard()) {
                selectPaiementCbOnBoard()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_AMEX -> if (showPaiementAmex()) {
                selectPaiementAmex()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_CB_IN_APP -> if (showPaiementCbInApp()) {
                selectPaiementCbInApp(false)
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> if (selectedPayment == Variables.PAYMENT_NULL) {
                onNoPaymentClick()
            }
        }
    }

    /**
     * Offered only for the default company and a stored profile whose deferredPayment is 1; the
     * other flags are fixed at true.
     */
    private fun showPaiementEnCompte(): Boolean {
        val profileString = BaseActivity.mPreferences.getString("profile", null)
        val jProfile: Profile? =
            if (profileString != null) Gson().fromJson(profileString, Profile::class.java) else null
        val chantierEnabled = true
        var typeEnabled = false
        var regleEnabled = false
        var profileEnabled = false
        Utils.logd(TAG, "[APP NATIONALE] showPaiementEnCompte() =  | current is default company : ${ConfigData.isDefaultCompany()}")
        if (ConfigData.isDefaultCompany()) {
            if (jProfile != null) {
                // Type trajet
                val deferredPayment: Int? = jProfile.deferredPayment
                typeEnabled = deferredPayment == 1

                // Règle Bord client trajet
                regleEnabled = true

                // Profile
                profileEnabled = true
            }
        }

        val show = chantierEnabled && typeEnabled && regleEnabled && profileEnabled
        Utils.logd(TAG, "[APP NATIONALE] showPaiementEnCompte() =  | show = $show")
        return show
    }

    /**
     * Depends only on the payment spec; the two other flags are fixed at true.
     */
    private fun showPaiementABord(): Boolean {
        val paiementEnabled = ConfigData.getPaymentSpeFromId(PAYMENT_BORD) != null
        val regleBordClientEnabled: Boolean = true
        val chantierEnabled: Boolean = true
        return paiementEnabled && regleBordClientEnabled && chantierEnabled
    }

    /**
     * Also needs card payment to be enabled in prefs.
     */
    private fun showPaiementCbInApp(): Boolean {
        val paiementEnabled = ConfigData.getPaymentSpeFromId(PAYMENT_CB_IN_APP) != null
        val regleBordClientEnabled: Boolean =
            prefs.akosCbEnabled
        val chantierEnabled: Boolean = true
        return paiementEnabled && regleBordClientEnabled && chantierEnabled
    }

    private fun showPaiementCbOnboard(): Boolean {
        // Type trajet
        val paiementTypeEnabled = ConfigData.getPaymentSpeFromId(PAYMENT_CB_ONBOARD) != null
        // Règle Bord client trajet
        val regleEnabled: Boolean = true

        return paiementTypeEnabled && regleEnabled
    }

    private fun showPaiementAmex(): Boolean {
        // Type trajet
        val paiementTypeEnabled = ConfigData.getPaymentSpeFromId(PAYMENT_AMEX) != null
        // Règle Bord client trajet
        val regleEnabled: Boolean = true
        return paiementTypeEnabled && regleEnabled
    }

    private fun showPaiementEspeces(): Boolean {
        // Type trajet
        return ConfigData.getPaymentSpeFromId(PAYMENT_ESPECES) != null
    }

    private fun akosCbUser(): String? {
        return BaseActivity.mPreferences.getString("akoscb_user", null)
    }

    /**
     * Requires a stored profile and an allowed day; then no timetable at all activates it, or any
     * timetable whose start-end range holds the time, as judged by Utils.isTimeBetweenTwoTime. The
     * result is also kept in paymentInAccountActivated for defaultMethodPayment.
     */
    private fun activatePaiementEnCompte(timeMillis: Long): Boolean {
        val profileString =
            BaseActivity.mPreferences.getString("profile", null)
        val jProfile: Profile? =
            if (profileString != null) Gson().fromJson(
                profileString,
                Profile::class.java
            ) else null
        jProfile ?: return false
        var activated = false
        // Is Allowed date ?
        if (Utils.isAllowedDay(jProfile.allowedDays, Utils.getDay(timeMillis))) {
            // Is timetable ?
            if (jProfile.timetables?.items.isNullOrEmpty()) {
                activated = true
            } else {
                for (timetable in jProfile.timetables?.items!!) {
                    if (Utils.isTimeBetweenTwoTime(timetable.start, timetable.end, Utils.getFormattedTime(timeMillis))) {
                        // Is allowed date && time
                        activated = true
                    }
                }
            }
        }
        Utils.loge(TAG, "Paiement en facturation " + if (activated) "activé" else "désactivé")
        paymentInAccountActivated = activated
        return activated
    }

    /**
     * Selected options take the accent colour and the others the theme's normal control colour;
     * the in-app card and on-account rows turn grey when disabled, whatever the flags say.
     */
    private fun updatePaymentUI(
        paiementABord: Boolean,
        paiementEspece: Boolean,
        paiementCbOnBoard: Boolean,
        paiementCbInApp: Boolean,
        paiementEnCompte: Boolean,
        paiementAmex: Boolean
    ) {
        mPaymentMethodText?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (paiementABord) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentMethodImage?.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                if (paiementABord) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentEspecesText?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (paiementEspece) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentEspecesImage?.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                if (paiementEspece) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentCbOnBoardText?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (paiementCbOnBoard) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentCbOnBoardImage?.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                if (paiementCbOnBoard) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentAmexText?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (paiementAmex) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentAmexImage?.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                if (paiementAmex) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        if (mPaymentMethodCC?.isEnabled == true) {
            mPaymentMethodCCImage?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    if (paiementCbInApp) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())
                )
            )
            mPaymentMethodCCText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (paiementCbInApp) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                        requireContext()
                    )
                )
            )
        } else {
            mPaymentMethodCCImage?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_450
                ), android.graphics.PorterDuff.Mode.SRC_ATOP
            )
            mPaymentMethodCCText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_450
                )
            )
        }
        if (mPaymentMethodEnCompte?.isEnabled == true) {
            mPaymentMethodEnCompteText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (paiementEnCompte) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                        requireContext()
                    )
                )
            )
            mPaymentMethodEnCompteImage?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    if (paiementEnCompte) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                        requireContext()
                    )
                )
            )
        } else {
            mPaymentMethodEnCompteText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_450
                )
            )
            mPaymentMethodEnCompteImage?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_450
                )
            )
        }
    }

    /**
     * Each select method persists its id, sets selectedPaymentMethod, highlights only its own row
     * and updates the header.
     */
    private fun selectPaiementABord() {
        Utils.loge(TAG, "selectPaiementABord()")
        BaseActivity.mPreferences.edit()
            .putInt("paiement_method", PAYMENT_BORD).apply()
        selectedPaymentMethod = PAYMENT_BORD
        updatePaymentUI(
            paiementEspece = false,
            paiementABord = true,
            paiementCbOnBoard = false,
            paiementCbInApp = false,
            paiementEnCompte = false,
            paiementAmex = false
        )
        changeHeaderPaymentInfos(PAYMENT_BORD)
    }

    private fun selectPaiementEspeces() {
        Utils.loge(TAG, "selectPaiementEspeces()")
        BaseActivity.mPreferences.edit()
            .putInt("paiement_method", PAYMENT_ESPECES).apply()
        selectedPaymentMethod = PAYMENT_ESPECES
        updatePaymentUI(
            paiementEspece = true,
            paiementABord = false,
            paiementCbOnBoard = false,
            paiementCbInApp = false,
            paiementEnCompte = false,
            paiementAmex = false
        )
        changeHeaderPaymentInfos(PAYMENT_ESPECES)
    }

    private fun selectPaiementCbOnBoard() {
        Utils.loge(TAG, "selectPaiementCbOnBoard()")
        BaseActivity.mPreferences.edit()
            .putInt("paiement_method", PAYMENT_CB_ONBOARD).apply()
        selectedPaymentMethod = PAYMENT_CB_ONBOARD
        updatePaymentUI(
            paiementEspece = false,
            paiementABord = false,
            paiementCbOnBoard = true,
            paiementCbInApp = false,
            paiementEnCompte = false,
            paiementAmex = false
        )
        changeHeaderPaymentInfos(PAYMENT_CB_ONBOARD)
    }

    private fun selectPaiementAmex() {
        Utils.loge(TAG, "selectPaiementAmex()")
        BaseActivity.mPreferences.edit()
            .putInt("paiement_method", PAYMENT_AMEX).apply()
        selectedPaymentMethod = PAYMENT_AMEX
        updatePaymentUI(
            paiementEspece = false,
            paiementABord = false,
            paiementCbOnBoard = false,
            paiementCbInApp = false,
            paiementEnCompte = false,
            paiementAmex = true
        )
        changeHeaderPaymentInfos(PAYMENT_AMEX)
    }

    private fun selectPaiementEnCompte(){
        Utils.loge("CommandFragment", "selectPaiementEnCompte()")
        BaseActivity.mPreferences.edit().putInt("paiement_method", PAYMENT_EN_COMPTE).apply()
        selectedPaymentMethod = PAYMENT_EN_COMPTE
        updatePaymentUI(false,false,false,false, paiementEnCompte = true, false)
        changeHeaderPaymentInfos(PAYMENT_EN_COMPTE)
    }

    /**
     * @param auto Determine s'il faut afficher le menu ou ouvrir l'écran des cartes de crédits si aucune n'a été trouvé
     */
    internal fun selectPaiementCbInApp(auto: Boolean, isSelected: Boolean = true){
        // isSelected decides whether card payment becomes the chosen method; with false only the
        // card row is refreshed. Without card user status the row invites to add a card, and a
        // manual call opens the card screen.
        Utils.loge("CommandFragment", "selectPaiementCbInApp - auto = $auto")
        if (AkosCbRequest.isAkosCBUser) {
            var akosUser = akosCbUser()
            if (akosUser != null){
                try {
                    val user = Gson().fromJson(akosUser, AkoscbUser::class.java)
                    val displayCardsList = user.visiblesCards
                    Utils.loge("CommandFragment", "selectPaiementCbInApp - visibles cards = $displayCardsList")
                    // No visible card: the row offers to add one, and a manual call opens the card
                    // screen.
                    if (displayCardsList.isEmpty()) { //redirection vers CreditCardsActivity
                        Utils.loge("CommandFragment", "selectPaiementCbInApp - Aucune CB ajoutée")
                        mPaymentMethodCCImage?.setImageResource(R.drawable.ic_add_credit_card_wrapped)
                        mPaymentMethodCCText?.text = mFragment?.getString(R.string.no_credit_card_saved)
                        if (!auto) startActivity(Intent(context, CreditCardsActivity::class.java))
                    } else if (displayCardsList.isNotEmpty()) {
                        Utils.logw("CommandFragment","selectPaiementCbInApp : " + (if(displayCardsList.size == 1) "Une carte de crédit a été trouvée" else "Plusieurs cartes de crédit ont étés trouvées"))
                        mPaymentMethodCC?.isEnabled = true
                        if (!auto) { //sélection manuel
                            Utils.logw("CommandFragment", "selectPaiementCbInApp : Ouverture du menu avec les CB")
                            val popup = PopupMenu(Variables.BASE_ACTIVITY, mPaymentMethodCC!!)
                            for (card in displayCardsList) popup.menu.add("${card.alias} ${Utils.longToCbExpStrDate(card.expirationDate)}")
                            // The picked title is matched back to a card by alias and expiry; the
                            // row is highlighted when selecting, and the card made preferred on
                            // the server if it was not already.
                            popup.setOnMenuItemClickListener {
                                var cardWR: Card? = null
                                for (card in displayCardsList) {
                                    val strDateExp = Utils.longToCbExpStrDate(card.expirationDate)
                                    if ("${card.alias} $strDateExp".contentEquals(it.title)) cardWR = card
                                }
                                if (cardWR != null) { //si une carte a bien été trouvé
                                    if(isSelected) updatePaymentUI(false,false,false,true, paiementEnCompte = false, false)
                                    if (cardWR.preferredCard != true) changeDefaultCard(cardWR)
                                }
                                false
                            }
                            popup.show()
                        } else { //sélection automatique => sélection de la carte prédéfinie
                            // Automatic pick: the preferred card, else the only card. [A, B] with
                            // B preferred gives B; [A] with none preferred gives A; [A, B] with
                            // none preferred gives null.
                            var preferredCC: Card? = null
                            for (card in displayCardsList) if (card.preferredCard == true) preferredCC = card
                            if(preferredCC != mCCSelected) mCCSelected = preferredCC
                            if(mCCSelected == null && displayCardsList.size == 1) mCCSelected = displayCardsList[0] //carte mentionnée automatiquement active car aucune n'est active
                            if(!displayCardsList.contains(mCCSelected)) mCCSelected = if(displayCardsList.size == 1) displayCardsList[0] else null
                            if (mCCSelected != null) { /* Utilisation de cette carte de crédit pour le paiement */
                                if(isSelected) updatePaymentUI(false,false,false,true, paiementEnCompte = false, false)
                                // A non-preferred pick is made preferred on the server; an already
                                // preferred one is shown right away with its type icon, alias,
                                // expiry and digits.
                                if (mCCSelected?.preferredCard != true) changeDefaultCard(mCCSelected) // changement de la carte principale
                                else {
                                    // A card with no last digits shows the masked placeholder.
                                    var lastDigits: String? = "XXXX XXXX XXXX XXXX"
                                    if (mCCSelected?.lastDigits != null) lastDigits = mCCSelected?.lastDigits
                                    val strDateExp = Utils.longToCbExpStrDate(mCCSelected?.expirationDate)
                                    mPaymentMethodCCImage?.setImageResource(CreditCardUtils.getIconByType(mCCSelected?.type)) //image de la carte qui correspond au type de la carte sélectionnée
                                    mPaymentMethodCCText?.text = String.format("%s %s\n%s", mCCSelected?.alias, strDateExp, lastDigits)
                                }
                            } else { //aucune carte active
                                Utils.logw("CommandFragment", "selectPaiementCbInApp : aucune CB préférée")
                                mPaymentMethodCCImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                                mPaymentMethodCCText?.text = mFragment?.getString(R.string.no_credit_card_selected)
                            }
                        }
                    }
                    // Card payment becomes the stored method even when no card could be picked.
                    if(isSelected) {
                        BaseActivity.mPreferences.edit().putInt("paiement_method", PAYMENT_CB_IN_APP).apply()
                        selectedPaymentMethod = PAYMENT_CB_IN_APP
                    }
                    if (selectedPaymentMethod == PAYMENT_CB_IN_APP) changeHeaderPaymentInfos(PAYMENT_CB_IN_APP)
                } catch (e: Exception) {
                    Utils.loge("CommandFragment", "Une erreur est survenue lors du traitement des cartes de crédit")
                    if(isSelected) onNoPaymentClick()
                }
            } else if(isSelected) onNoPaymentClick()
        } else {
            mPaymentMethodCCImage?.setImageResource(R.drawable.ic_add_card_24)
            mPaymentMethodCCText?.text = mFragment?.getString(R.string.no_credit_card_saved)
            if (!auto) startActivity(Intent(context, CreditCardsActivity::class.java))
            if(isSelected) onNoPaymentClick()
        }
    }

    /**
     * Stores PAYMENT_NULL, unhighlights every row and shows the select-payment header.
     */
    private fun onNoPaymentClick(){
        BaseActivity.mPreferences.edit().putInt("paiement_method", Variables.PAYMENT_NULL).apply()
        selectedPaymentMethod = Variables.PAYMENT_NULL
        updatePaymentUI(false, false, false, false, paiementEnCompte = false, false)
        changeHeaderPaymentInfos(Variables.PAYMENT_NULL)
    }

    /**
     * The on-account row shows when offered, and is enabled only if the date falls in an allowed
     * slot.
     */
    private fun updatePaiementEnCompte(date: Long = Date().time) {
        if (showPaiementEnCompte()) {
            mPaymentMethodEnCompte?.visibility = View.VISIBLE
            mPaymentMethodEnCompte?.isEnabled = activatePaiementEnCompte(date)
        } else mPaymentMethodEnCompte?.visibility = View.GONE
    }

    /**
     * Header icon and label for the chosen method; in-app card shows the selected card, or a
     * no-card text when none is saved or selected.
     */
    private fun changeHeaderPaymentInfos(selectedPaymentMethod: Int) {
        Utils.logw("CommandFragment", "changeHeaderPaymentInfos() : selectedPaymentMethod = $selectedPaymentMethod")
        val pspVal = ConfigData.getPaymentSpeFromId(selectedPaymentMethod)
        if(selectedPaymentMethod != Variables.PAYMENT_NULL){
            when (selectedPaymentMethod) {
                PAYMENT_EN_COMPTE -> {
                    mPaymentHeaderText?.text = pspVal?.label
                    mPaymentHeaderImage?.setImageResource(R.drawable.ic_en_compte)
                }
                PAYMENT_CB_IN_APP -> {
                    mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                    mPaymentHeaderText?.setText(R.string.no_credit_card_selected)
                    var akosUser = akosCbUser()
                    if (akosUser != null) try {
                        val user = Gson().fromJson(akosUser, AkoscbUser::class.java)
                        if (user.visiblesCards.isNotEmpty()) {
                            if (mCCSelected != null) {
                                val strDateExp = Utils.longToCbExpStrDate(mCCSelected!!.expirationDate)
                                mPaymentHeaderText?.text = String.format("%s %s\n%s", mCCSelected!!.alias, strDateExp, mCCSelected!!.lastDigits)
                                mPaymentHeaderImage?.setImageResource(CreditCardUtils.getIconByType(mCCSelected?.type)) //image de la carte qui correspond au type de la carte sélectionnée
                            } else {
                                mPaymentHeaderText?.setText(R.string.no_credit_card_selected)
                            }
                        } else mPaymentHeaderText?.setText(R.string.no_credit_card_saved)
                    } catch (e: Exception) {
                        Utils.loge("CommandFragment", "changeHeaderPaymentInfo() : Une erreur est survenue lors du traitement des cartes de crédit")
                    }
                }
                PAYMENT_AMEX, PAYMENT_CB_ONBOARD -> {
                    mPaymentHeaderText?.text = pspVal?.label
                    mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                }
                PAYMENT_ESPECES, PAYMENT_BORD -> {
                    mPaymentHeaderText?.text = pspVal?.label
                    mPaymentHeaderImage?.setImageResource(R.drawable.ic_cash)
                }
            }
        } else {
            mPaymentHeaderText?.setText(R.string.select_payment)
            mPaymentHeaderImage?.setImageResource(R.drawable.ic_error)
        }
    }

    // Resets the colours, checks and backgrounds of all vehicle type options, then
    // highlights the chosen option and stores the matching vehicle specification.
    // Choosing the already selected type clears the selection.
    private fun selectVehicleType(vehicleType: Int?) {
        Utils.logd(
            "CommandFragment",
            "selectVehicleType() : vehicleType = $vehicleType - specifVehicle = ${specifVehicle?.label}"
        )

        mTypeBerlineText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeBerlineImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeBerlineCheck?.visibility = View.GONE
        mTypeBerlineView?.setBackgroundResource(0)

        mTypeBreakText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeBreakImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeBreakCheck?.visibility = View.GONE
        mTypeBreakView?.setBackgroundResource(0)

        mTypeMonospaceText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeMonospaceImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeMonospaceCheck?.visibility = View.GONE
        mTypeMonospaceView?.setBackgroundResource(0)

        mTypeVanText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeVanImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeVanCheck?.visibility = View.GONE
        mTypeVanView?.setBackgroundResource(0)

        mTypePmrText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypePmrImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypePmrCheck?.visibility = View.GONE
        mTypePmrView?.setBackgroundResource(0)

        mTypeGreenText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeGreenImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeGreenCheck?.visibility = View.GONE
        mTypeGreenView?.setBackgroundResource(0)
        when {
            // Choosing the selected type again clears it: with BERLINE selected,
            // selectVehicleType(BERLINE) leaves every row unmarked and specifVehicle null.
            vehicleType != null && specifVehicle == getSpeVehicleFromId(vehicleType) -> {
                specifVehicle = null
            }
            vehicleType == Variables.SPE.ID.VEHICLE.BERLINE -> {
                mTypeBerlineText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeBerlineImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeBerlineCheck?.visibility = View.VISIBLE
                mTypeBerlineView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(Variables.SPE.ID.VEHICLE.BERLINE)
            }
            vehicleType == Variables.SPE.ID.VEHICLE.BREAK -> {
                mTypeBreakText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeBreakImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeBreakCheck?.visibility = View.VISIBLE
                mTypeBreakView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(Variables.SPE.ID.VEHICLE.BREAK)
            }
            vehicleType == Variables.SPE.ID.VEHICLE.MONOSPACE -> {
                mTypeMonospaceText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeMonospaceImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeMonospaceCheck?.visibility = View.VISIBLE
                mTypeMonospaceView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(Variables.SPE.ID.VEHICLE.MONOSPACE)
            }
            vehicleType == Variables.SPE.ID.VEHICLE.VAN -> {
                mTypeVanText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeVanImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeVanCheck?.visibility = View.VISIBLE
                mTypeVanView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(Variables.SPE.ID.VEHICLE.VAN)
            }
            vehicleType == Variables.SPE.ID.VEHICLE.PMR -> {
                mTypePmrText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypePmrImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypePmrCheck?.visibility = View.VISIBLE
                mTypePmrView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(Variables.SPE.ID.VEHICLE.PMR)
            }
            vehicleType == Variables.SPE.ID.VEHICLE.GREEN -> {
                mTypeGreenText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeGreenImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeGreenCheck?.visibility = View.VISIBLE
                mTypeGreenView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(Variables.SPE.ID.VEHICLE.GREEN)
            }
            else -> {
                specifVehicle = null
            }
        }

        Utils.logd("CommandFragment", "Nouveau vehicule sélectionné - specifVehicle = ${specifVehicle?.label}")

    }

    private fun updateCodePromoVisibility() {
        mCodePromoLayout.visibility = if (ConfigData.saisieCodePromo) View.VISIBLE else View.GONE
    }

    /**
     * Showing resets to zero size and, as the alpha was just cleared, grows the button back after
     * 600 ms; hiding shrinks it after 300 ms, and only when it is not already invisible.
     */
    private fun setFabVisible(fab: View?, visible: Boolean) {
        if (fab == null) return
        if (mFab == null) return
        if (visible) {
            fab.alpha = 0f
            fab.scaleX = 0f
            fab.scaleY = 0f
            if (mFab!!.alpha < 1f) {
                fab.animate().setStartDelay(600).alpha(1f).scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(BaseActivity.interpolatorIn).start()
            }
        } else if (fab.id == mFab!!.id && mFab!!.alpha > 0f) {
            fab.animate().setStartDelay(300).alpha(0f).scaleX(0f).scaleY(0f).setDuration(300).setInterpolator(BaseActivity.interpolatorOut).start()
        }
    }

    /**
     * Diffs one radar answer against mTaxis: new taxis get markers, known ones may be animated,
     * and taxis absent from the answer are removed.
     */
    @Throws(JSONException::class)
    internal fun putRadarMarkers(array: JSONArray?) {
        // Ignored outside the idle phase, where mHaveToRequestRadar is false, and when the company
        // hides its fleet.
        if (!mHaveToRequestRadar) return // Activation de la position des taxis
        if (!ConfigData.currentCompanyConfig.settings.fleetPositionEnabled) {
            Utils.logw("CommandFragment", "L'affichage des taxis sur la carte est désactivé")
            return
        }

        // Collects this answer's taxis so the ones missing from it can be removed afterwards.
        val mList = ArrayList<Taxi>()
        // A null or empty answer leaves mList empty, so every marker is removed below.
        if (null != array && array.length() > 0) {
            for (position in 0 until array.length()) {
                val current = array.getJSONObject(position)
                val latitude: Double = current.getDouble("latitude")
                val longitude: Double = current.getDouble("longitude")
                val markerOptions = MarkerOptions()
                    .position(LatLng(latitude, longitude))
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi_test_6))
                markerOptions.anchor(0.5f, 0.5f)
                val y = MapUtils.getRandomBearing()
                markerOptions.rotation(y)
                // cabId and companyName are read with throwing getters, so an entry without them
                // aborts the whole call.
                val toAdd = Taxi(current.getString("cabId")
                , latitude
                , longitude
                    , current.getString("companyName")
                    , System.currentTimeMillis())
                mList.add(toAdd)
                var justAdd = true
                var taxi_to_delete: Taxi? = null
                // Matching uses Taxi's equals; a new taxi gets a marker and a random heading, a
                // known one keeps its marker.
                for (m_item: Taxi in mTaxis) {
                    if (m_item == toAdd) {
                        justAdd = false
                        taxi_to_delete = m_item
                    }
                }
                if (justAdd) {
                    toAdd.marker = mMap?.addMarker(markerOptions)
                    toAdd.startRotation = y
                    mTaxis.add(toAdd)
                } else {
                    if (taxi_to_delete?.marker != null && taxi_to_delete.latitude != null && taxi_to_delete.longitude != null) {
                        val currentTime = System.currentTimeMillis()
                        // A known taxi moves only when both coordinates changed, and only above 10
                        // as computed below.
                        if (taxi_to_delete.latitude != latitude && taxi_to_delete.longitude != longitude) {
                            val dur = currentTime - taxi_to_delete.currentTime
                            val durationHours = Utils.convertMillisToHours(dur)
                            val sp = MapUtils.getSpeed(MapUtils.getDistanceFromLatLonInKm(
                                taxi_to_delete.latitude!!, taxi_to_delete.longitude!!
                                , latitude, longitude), durationHours)
                            // The marker is only animated when the computed speed is above 10
                            if (!(sp <= 10)) {
                                val finalPos = Location("finalPosition")
                                finalPos.latitude = latitude
                                finalPos.longitude = longitude

                                val bearing = MapUtils.getBearing(LatLng(taxi_to_delete.latitude!!, taxi_to_delete.longitude!!)
                                    , LatLng(latitude, longitude))

                                moveVehicle(taxi_to_delete, finalPos)

                                if (!bearing.isNaN()) rotateMarker(taxi_to_delete, bearing)
                            }
                        }
                        taxi_to_delete.currentTime = currentTime
                    }
                }
            }
        }
        /* clear the non-updated markers */
        for (i in mTaxis.indices.reversed()) {
            if(!mList.contains(mTaxis[i])) {
                deleteTaxiRadar(mTaxis[i])
            }
        }
    }

    /**
     * One move at a time per taxi; VehicleMoveRunnable runs on the main looper from the start
     * time.
     */
    private fun moveVehicle(taxi: Taxi, finalPosition: Location, duration: Float = Variables.DURATION_ANIM_RADAR) {
        if (taxi.isInMove) {
            Utils.logw("CommandFragment", "La précédente animation de mouvement n'est pas terminée")
            return
        }
        taxi.isInMove = true
        val marker = taxi.marker ?: return

        val startLat= taxi.latitude
        val startLng = taxi.longitude
        if (startLat == null && startLng == null) {
            Utils.loge("CommandFragment", "Les coordonnées sont incorrect")
            return
        }

        val handler = Handler(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val interpolatorAnim = AccelerateDecelerateInterpolator()
        handler.post(VehicleMoveRunnable(start, duration, interpolatorAnim, startLat, finalPosition, startLng, marker, taxi, handler, false))

    }

    /**
     * One rotation at a time per taxi: 2000 ms, linear, a frame every 15 ms; when t reaches 1 the
     * flag clears and toRotation becomes the next start.
     */
    private fun rotateMarker(taxi: Taxi, toRotation: Float) {
        if (taxi.isInRotation) {
            Utils.logw("CommandFragment", "La précédente animation de rotation n'est pas terminée")
            return
        }
        taxi.isInRotation = true
        Utils.logd("CommandFragment", "Début rotation")
        val handler = Handler(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val interpolator = LinearInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                val t = interpolator.getInterpolation(elapsed.toFloat() / 2000)

                // From the last rotation to toRotation: from 0 to 90, t 0.5 gives 45.
                val x: Float = ((t * toRotation) + (1 - t) * taxi.startRotation)
                taxi.marker?.rotation = x

                if (t < 1.0f) {
                    handler.postDelayed(this, 15)
                } else {
                    taxi.isInRotation = false
                    taxi.startRotation = toRotation
                }
            }
        })

    }

    /**
     * Removes the marker from the map and the taxi from mTaxis; failures are logged.
     */
    private fun deleteTaxiRadar(taxi: Taxi) {
        try {
            taxi.marker?.let {m -> m.remove() }
            mTaxis.remove(taxi)
        } catch (e: Exception) {
            Utils.loge("CommandFragment", "Une erreur est survenue lors de la suppression du taxi " + taxi.cabId +
                    " de la compagnie " + taxi.companyName + " : " + e.message)
        }
    }

    /**
     * Removes every radar marker and empties the list.
     */
    fun clearTaxisRadar() {
        for (m_item: Taxi in mTaxis) {
            m_item.marker?.let {m -> m.remove() }
        }
        mTaxis.clear()
    }

    /**
     * Both fine and coarse permission are needed, or nothing changes.
     */
    private fun setMyLocation(enabled: Boolean) {
        if (ActivityCompat.checkSelfPermission(Variables.BASE_ACTIVITY,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(Variables.BASE_ACTIVITY,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (null != mMap) {
            mMap!!.isMyLocationEnabled = enabled
        }
    }

    /**
     * Shows the progress on the side that the current search concerns.
     */
    fun setProgressVisible() {
        if (IS_SEARCHING_FROM) {
            mSearchbar?.setDepartProgressVisible()
        } else {
            mSearchbar?.setArriveeProgressVisible()
        }
    }

    /**
     * Geocoder answers after a marker drag. Code 0 is success: the place, possibly null, goes to
     * the search bar and its progress hides. A map point outside idle also moves the marker and
     * refreshes the price, a contact pick recentres, and otherwise in idle a radar request
     * follows. Failure forgets the place on that side.
     */
    inner class AddressResultReceiver(handler: Handler)
        : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            // isFrom is read before the result code, so failures also know which side to reset.
            val isFrom =  resultData.getBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL")

            if (resultCode == 0) {
                // result success
                val placeModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Supports 33 (Tiramisu) and heigher
                    resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", PlaceModel::class.java)
                } else {
                    // Supports below 33 (Tiramisu)
                    @Suppress("DEPRECATION") resultData.getParcelable<Parcelable>("fr.enozis.eappli.ADDRESS_DATA_EXTRA") as? PlaceModel
                }

                val pointOnMap = resultData.getBoolean("pointOnMap")
                val fromContact = resultData.getBoolean("fromContact")

                Utils.logd("CommandFragment", "[GEOCODER] AddressResultReceiver - onReceiveResult [SUCCESS] : placeModel = $placeModel, isFrom = $isFrom, pointOnMap = $pointOnMap, fromContact = $fromContact")

                if (isFrom) {
                    mSearchbar?.startPlace = placeModel
                    mSearchbar?.setDepartProgressHidden()
                } else {
                    mSearchbar?.endPlace = placeModel
                    mSearchbar?.setArriveeProgressHidden()
                }

                if (pointOnMap && PANEL_CURRENT_PHASE != PANEL_PHASE_IDLE) { // Si la sélection a été faite via un point sur la carte
                    if (isFrom) {
                        setStartMarker(placeModel)
                    } else
                    {
                        setEndMarker(placeModel, true)
                    }
                    if (mEndMarker != null) showPrice(true)
                }

                if (fromContact) { // Si la sélection vient d'un contact on dirige la vue directement sur la nouvelle adresse
                    if (isFrom) {
                        newCameraCenter(true, placeModel)
                    } else {
                        newCameraCenter(false)
                    }
                } else if (PANEL_CURRENT_PHASE == PANEL_PHASE_IDLE) {
                    requestRadarThread()
                }


            } else {
                Utils.logw("CommandFragment", "[GEOCODER] AddressResultReceiver - onReceiveResult [FAILURE]")
                if (isFrom) {
                    mSearchbar?.resetStartPlace()
                    mSearchbar?.setDepartProgressHidden()
                } else {
                    mSearchbar?.resetEndPlace()
                    mSearchbar?.setArriveeProgressHidden()
                }
            }
        }
    }

    /**
     * Answers for places fetched without address components; a success with a place goes to the
     * start or destination handler, anything else is ignored.
     */
    inner class SearchAddressResultReceiver(handler: Handler)
        : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            if (resultCode == 0) {
                // result success
                val placeModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Supports 33 (Tiramisu) and heigher
                    resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", PlaceModel::class.java)
                } else {
                    // Supports below 33 (Tiramisu)
                    @Suppress("DEPRECATION") resultData.getParcelable<Parcelable>("fr.enozis.eappli.ADDRESS_DATA_EXTRA") as? PlaceModel
                } ?: return

                val isFrom =  resultData.getBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL")

                Utils.logd("CommandFragment", "[GEOCODER] SearchTrainAddressResultReceiver - onReceiveResult [SUCCESS] : placeModel = $placeModel")

                if (isFrom) {
                    setFromPlace(placeModel)
                } else {
                    setToPlace(placeModel)
                }
            }
        }
    }

    /**
     * Answers for the trip being edited: the start sets its marker and looks up companies, the
     * destination sets a fixed marker and asks a price. Failures are only logged.
     */
    inner class UpdateTripAddressResultReceiver(handler: Handler)
        : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            if (resultCode == 0) {
                // result success
                val isFrom = resultData.getBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL")

                val placeModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Supports 33 (Tiramisu) and heigher
                    resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", PlaceModel::class.java)
                } else {
                    // Supports below 33 (Tiramisu)
                    @Suppress("DEPRECATION") resultData.getParcelable<Parcelable>("fr.enozis.eappli.ADDRESS_DATA_EXTRA") as? PlaceModel
                } ?: return

                Utils.logd(
                    "CommandFragment",
                    "[GEOCODER] UpdateTripAddressResultReceiver - onReceiveResult [SUCCESS] : isFrom = $isFrom\nplaceModel = $placeModel"
                )

                if (isFrom) {
                    mSearchbar?.startPlace = placeModel
                    setStartMarker(placeModel)
                    getAvailable(placeModel.latLng)
                } else {
                    mSearchbar?.endPlace = placeModel
                    setEndMarker(placeModel, false)
                    showPrice(true)
                }

            } else {
                Utils.logw(
                    "CommandFragment",
                    "[GEOCODER] UpdateTripAddressResultReceiver - onReceiveResult [FAILURE]"
                )
            }
        }
    }

}

/**
 * The panel library reports a slide and each change of state; the panel listeners above were
 * written with one callback per state, which this hands each change of state on to.
 */
private interface PanelStateListener : SlidingUpPanelLayout.PanelSlideListener {
    fun onPanelExpanded(panel: View)
    fun onPanelCollapsed(panel: View)
    fun onPanelAnchored(panel: View)
    fun onPanelHidden(view: View)
    fun onPanelExpandedStateY(view: View, expanded: Boolean)
    fun onPanelCollapsedStateY(view: View, b: Boolean)
    fun onPanelHiddenExecuted(view: View, interpolator: Interpolator, i: Int)
    fun onPanelShownExecuted(view: View, interpolator: Interpolator, i: Int)
    fun onPanelLayout(view: View, panelState: SlidingUpPanelLayout.PanelState)

    /**
     * EXPANDED calls onPanelExpanded then onPanelExpandedStateY(true); COLLAPSED, ANCHORED and
     * HIDDEN each call their own callback; DRAGGING calls none. Going from expanded to dragging
     * therefore only reports onPanelExpandedStateY(false).
     */
    override fun onPanelStateChanged(panel: View, previousState: PanelState, newState: PanelState) {
        // Leaving the expanded state is told as soon as the panel starts to move.
        if (previousState == PanelState.EXPANDED && newState != PanelState.EXPANDED) onPanelExpandedStateY(panel, false)
        when (newState) {
            PanelState.EXPANDED -> {
                onPanelExpanded(panel)
                onPanelExpandedStateY(panel, true)
            }
            PanelState.COLLAPSED -> onPanelCollapsed(panel)
            PanelState.ANCHORED -> onPanelAnchored(panel)
            PanelState.HIDDEN -> onPanelHidden(panel)
            else -> {}
        }
    }
}
