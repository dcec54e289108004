package fr.calnofen.allexi.main

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.components.SearchPoi
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.Calendar

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    private var mIsAnUpdate: Boolean = false
    private var mHaveToRequestRadar: Boolean = true
    private var mOrderingState = 0
    private var mFab: FloatingActionButton? = null
    var mEndMarker: Marker? = null

    private var mTaxiFound = false

    //Layouts
    private var actionsLayout: View? = null
    private var secondViewLayout: View? = null
    private var bottomSheet: MaterialCardView? = null
    private var bottomSheetTaxi: MaterialCardView? = null
    private var bottomSheetTaxiProgress: View? = null
    private var bottomSheetTaxiHeadGreen: View? = null
    private var bottomSheetScrollView: ScrollView? = null
    private var headResaLayout: View? = null
    private var bottomSheetTaxiCancel: View? = null
    private var bottomSheetTaxiEnd: View? = null
    private var noCoverageLayout: View? = null

    //Texts
    private var mTextOrderButton: TextView? = null
    private var mTextOrderButtonDesc: TextView? = null
    private var mLibelle: TextView? = null
    private var mDate: TextView? = null
    private var mToolbarTitle: TextView? = null
    private var mToolbarBackBtn: ImageView? = null

    //Rest
    private var mSearchbar: Searchbar? = null
    private var mMap: GoogleMap? = null
    private var mToolbar: View? = null
    var mSlidingLayout: SlidingUpPanelLayout? = null
    private var mDateTime: Long = 0L
    var mIsMapTouchEnabled: Boolean = true
    var crosshairBtn: ImageButton? = null
    var crosshairShadow: ImageView? = null

    private val morePrecision = object :
        MorePrecisionDialog.MorePrecisionInterface {
        // This throws if mSearchbar is null, if "hn" is missing, or if "hn" is not a plain integer
        // (NumberFormatException).
        override fun onMorePrecisionReceived(geocode: HashMap<String, String>) {
            mSearchbar!!.updateStartPlace(
                geocode["adress"],
                geocode["latlng"],
                geocode["hn"]!!.toInt()
            )
        }
    }

    private val mPanelListener = object : SlidingUpPanelLayout.PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {
            // 88dp is the idle panel height. Price info is shown only while the panel is taller
            // than that.
            if (mSlidingLayout!!.panelHeight > dp2px(88.0)) {
                showPriceInfo()
            }
        }

        override fun onPanelStateChanged(
            panel: View, previousState: SlidingUpPanelLayout.PanelState,
            newState: SlidingUpPanelLayout.PanelState
        ) {
            when (newState) {
                SlidingUpPanelLayout.PanelState.COLLAPSED -> if (mOrderingState == 1) {
                    updateDestHint()
                } else if (mOrderingState == 2) {
                    Variables.sCourseNow = false
                    updateDestHint()
                    clearPolylines()
                    getAvailable(mSearchbar!!.startPlace.latLng)
                    showOrderLayout(R.string.button_action2, true)
                }
                // Checking the previous state fires showMoreInfo once per transition into
                // EXPANDED, not again when it is already expanded.
                SlidingUpPanelLayout.PanelState.EXPANDED -> if (previousState !== SlidingUpPanelLayout.PanelState.EXPANDED && mOrderingState == 2) {
                    showMoreInfo()
                }
                else -> {
                }
            }
        }


    }

    private val mPanelTaxiListener =
        object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {

            }

            override fun onPanelStateChanged(
                panel: View, previousState: SlidingUpPanelLayout.PanelState,
                newState: SlidingUpPanelLayout.PanelState
            ) {
                when (newState) {
                    SlidingUpPanelLayout.PanelState.EXPANDED -> animateDrawerIconToBackIcon(true)
                    // DRAGGING reverts the icon too, so it shows the back arrow only while the
                    // panel rests fully expanded.
                    SlidingUpPanelLayout.PanelState.COLLAPSED, SlidingUpPanelLayout.PanelState.DRAGGING -> {
                        animateDrawerIconToBackIcon(false)
                    }
                    else -> {
                    }
                }
            }

        }

    fun setPanelPhase(phase: Int) {
        PANEL_CURRENT_PHASE = phase
        Utils.loge(
            "CommandFragment",
            "Changement état PANEL_CURRENT_PHASE - Nouvel état $PANEL_CURRENT_PHASE"
        )
        // Every phase locks the drawer closed. Only the idle branch unlocks it, and only for a
        // logged-in user.
        BaseActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        when (phase) {
            PANEL_PHASE_IDLE -> {
                mIsMapTouchEnabled = true
                // Map settings and listeners need the ready map. The flags and views below are
                // reset either way.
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
                // States 3, 4 and 5 mean a trip still exists, so the button offers to show it. Any
                // other state drops the stored trip id.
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
                mSlidingLayout?.panelHeight = dp2px(88.0)
                mSlidingLayout?.shadowHeight = 0
                mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                // The idle panel stays fixed at its 88dp height, so the user cannot drag it open.
                mSlidingLayout?.isTouchEnabled = false
                setFabVisible(mFab, true)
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
            PANEL_PHASE_RECAP, PANEL_PHASE_ESTIMATION -> {
                updateDestHint()
                updatePaiementEnCompte()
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
                // This listener's COLLAPSED and EXPANDED handling applies only to the recap and
                // estimation phases. setPendingTripUI swaps in mPanelTaxiListener.
                mSlidingLayout?.setPanelSlideListener(mPanelListener)
                mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                SearchPoi.search(mSearchbar?.startPlace, morePrecision)
                getAvailable(mSearchbar?.startPlace?.latLng)
                if (phase == PANEL_PHASE_RECAP) {
                    headResaLayout?.visibility = View.GONE
                    // A zero timestamp here marks an order with no chosen date, unlike estimation,
                    // which stores one.
                    mDateTime = 0L
                    showOrderLayout(R.string.button_action1)
                } else {
                    // A fresh estimation defaults to now and asks for a date. An update keeps the
                    // date already chosen.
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
                // Without a destination marker there is no price. The height refresh is posted so
                // it runs after the panel lays out its new content.
                if (mEndMarker != null) {
                    showPrice(true)
                } else {
                    mSlidingLayout?.post { this@CommandFragment.refreshPanelHeight() }
                }
            }
            PANEL_PHASE_PENDING_TRIP, PANEL_PHASE_TRIP_SEARCHING -> {
                hideOrderLayout(false)
                changeInfoMsgVisibility(false)
                mSlidingLayout?.isTouchEnabled = true
                val current_trip = BaseActivity.mPreferences.getString("current_trip", "")
                // With no stored trip id there is nothing to search for or follow. The UI falls
                // back to idle and the return skips both branches below.
                if (current_trip == null || current_trip == "") {
                    reinitUIAfterError()
                    return
                }
                if (phase == PANEL_PHASE_TRIP_SEARCHING) {
                    setSearchingTaxi(current_trip)
                } else {
                    followTrip(current_trip, false)
                }
            }
        }
    }

    private fun reinitUIAfterError() {
        mOrderingState = PANEL_PHASE_IDLE
        // The trip id is copied to last_trip before current_trip is blanked, so the reset keeps
        // the previous id.
        BaseActivity.mPreferences.edit()
            .putString("last_trip", BaseActivity.mPreferences.getString("current_trip", ""))
            .putString("current_trip", "").putInt("app_state", mOrderingState).apply()
        mTaxiFound = false
        AlertHelper.get().cancelAll()
        Utils.logw("CommandFragment", "reinitUIAfterError() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        // mOrderingState was just set to PANEL_PHASE_IDLE (0), so this always rebuilds the idle
        // phase. Because 0 is not one of the trip states, that phase also clears current_trip
        // again.
        setPanelPhase(mOrderingState)
        animateDrawerIconToBackIcon(false)
    }

    fun setPendingTripUI() {
        stopRadarThread()
        mHaveToRequestRadar = false
        mTaxiFound = false
        setMyLocation(false)
        mIsMapTouchEnabled = false
        mMap?.uiSettings?.isScrollGesturesEnabled = false
        mMap?.uiSettings?.isZoomGesturesEnabled = false
        crosshairBtn?.visibility = View.GONE
        // The shadow is hidden by alpha while the button is removed, unlike setCrosshairVisible.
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
            // Back first collapses an expanded sheet, and only leaves the trip view from the
            // collapsed state.
            if (mSlidingLayout?.panelState === SlidingUpPanelLayout.PanelState.EXPANDED) {
                mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            } else {
                Utils.logw(
                    "CommandFragment",
                    "setBackOnClickListener() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE"
                )
                baseActivityCall3()
            }
        }
        mSlidingLayout?.shadowHeight = 0
        // The taxi sheet needs 270dp when collapsed. checkUi later shrinks this to 98dp and locks
        // touch.
        mSlidingLayout?.panelHeight = dp2px(270.0)
        mSlidingLayout?.isTouchEnabled = true
        mSlidingLayout?.setPanelSlideListener(mPanelTaxiListener)
        mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    fun followTrip(id: String, isSaved: Boolean?) {
        mTaxiFound = true
        // Only an explicit false forces the pending phase and UI. Both null and true leave
        // PANEL_CURRENT_PHASE as it is, so polling may then be skipped.
        if (isSaved == false) {
            PANEL_CURRENT_PHASE = PANEL_PHASE_PENDING_TRIP
            setPendingTripUI()
        }
        mLibelle?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.r_cup_ration_du_taxi)
        Utils.logw("CommandFragment", "followTrip() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        // Polling starts only in the pending phase. When called with isSaved == true from another
        // phase, the view just shows the retrieval label.
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_PENDING_TRIP) {
            runCheckCommingTripsState(true, id)
        }
    }

    private fun setSearchingTaxi(tripId: String) {
        setPendingTripUI()
        preSearchUi()
        Utils.logw("CommandFragment", "setSearchingTaxi() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        // Through setPanelPhase this check always passes, because the phase is stored at the top
        // of that method before this runs.
        if (PANEL_CURRENT_PHASE == PANEL_PHASE_TRIP_SEARCHING) {
            runCheckCommingTripsState(true, tripId)
        }
    }

    private fun setCheckingUi() {
        setPendingTripUI()
        checkUi()
        Utils.logw("CommandFragment", "setCheckingUi() PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
    }

    fun preSearchUi() {
        mOrderingState = APP_STATE_SEARCHING_TAXI
        // The state is saved under app_state on each change, so a later start can read the last
        // trip state.
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        bottomSheetTaxiHeadGreen?.visibility = View.INVISIBLE
        bottomSheetTaxiProgress?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.getting_a_taxi)
        mLibelle?.visibility = View.VISIBLE
        hideOrderLayout(true)
        changeInfoMsgVisibility(false)
    }

    private fun checkUi() {
        mOrderingState = APP_STATE_ONE_SHOT
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        bottomSheetTaxiHeadGreen?.visibility = View.INVISIBLE
        bottomSheetTaxiProgress?.visibility = View.VISIBLE
        mLibelle?.text = getString(R.string.trip_pre_check)
        mLibelle?.visibility = View.VISIBLE
        hideOrderLayout(false)
        bottomSheetTaxiCancel?.visibility = View.GONE
        // During the pre-check the panel is shrunk to a short header and cannot be dragged, and
        // cancel is hidden.
        mSlidingLayout?.panelHeight = dp2px(98.0)
        mSlidingLayout?.isTouchEnabled = false
    }

    fun reinitUi() {
        bottomSheetTaxiHeadGreen?.visibility = View.INVISIBLE
        bottomSheetTaxiProgress?.visibility = View.VISIBLE
    }

    companion object {
        const val APP_STATE_SEARCHING_TAXI = 3
        const val APP_STATE_ENROUTE = 4
        const val APP_STATE_PAYMENT_FOR_ACCOUNT = 5
        const val APP_STATE_ONE_SHOT = 6
        const val PANEL_PHASE_IDLE = 0
        const val PANEL_PHASE_RECAP = 1
        const val PANEL_PHASE_ESTIMATION = 2
        const val PANEL_PHASE_PENDING_TRIP = 4
        const val PANEL_PHASE_TRIP_SEARCHING = 3
        /**
         * This lives in the companion, so every instance shares it and it outlives a single view
         * or fragment instance.
         */
        private var PANEL_CURRENT_PHASE = 0
    }
}
