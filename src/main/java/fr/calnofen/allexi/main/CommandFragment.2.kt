package fr.calnofen.allexi.main

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.os.ResultReceiver
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.card.MaterialCardView
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.command.ValidCbMessage
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.convertDpToPx

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    companion object {
        private const val TAG = "CommandFragment"
        private var mFragment: CommandFragment? = null

    }

    private var mSlidingUpPanelAnchored = false
    private var mSlidingUpPanelWasExpanded = false

    private var bottomSheet: MaterialCardView? = null
    private var bottomSheetScrollView: ScrollView? = null
    private var subOptionsIcon: ImageView? = null
    private var bottomSheetTaxi: MaterialCardView? = null

    // MAP
    var mMap: GoogleMap? = null
    var mSearchbar: Searchbar? = null
    var mAddressEditText: EditText? = null
    private var mToolbar: View? = null

    var mLibelle: TextView? = null
    var mTextOrderButton: TextView? = null
    var mTextOrderButtonDesc: TextView? = null

    var mOrderingState: Int = 0
    var mResultReceiver: ResultReceiver? = null

    // Result receiver for when a trip is updated
    var mUpdateTripResultReceiver: ResultReceiver? = null

    private var mTaxiFound: Boolean = false

    /**
     * Registered at construction time, because activity result launchers must be registered before
     * the fragment is created. Any result other than RESULT_OK, including a cancel, is treated as
     * a booking error.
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

    private val morePrecision: MorePrecisionDialog.MorePrecisionInterface = object : MorePrecisionDialog.MorePrecisionInterface {
        override fun onFinish(model: PlaceModel?, number: String?) {
            // A null model leaves the current place unchanged.
            if (model != null) {
                Utils.logd(TAG, "[GEOCODER] morePrecision - onFinish - set start place : placeModel = $model")
                setPlace(model, true)
            }
        }
    }

    /**
     * Listener panel
     */
    private val mPanelListener: SlidingUpPanelLayout.PanelSlideListener = object : SlidingUpPanelLayout.PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {
            // Rotation tracks the slide offset: 0 leaves the icon at 0°, 0.5 turns it to -90°, and
            // a fully expanded panel (1.0) turns it to -180°.
            val rot = -(slideOffset *180)
            subOptionsIcon?.rotation = rot
            // Three bands: above 0.7 counts as expanded, above 0.5 up to 0.7 as hiding, and 0.5 or
            // less as visible. Each branch checks the current visibility first, so its work runs
            // once when a band is entered, not on every slide frame.
            when {
                slideOffset > 0.7 -> { // Expanded
                    if (mToolbar?.visibility == View.GONE) {
                        mToolbar?.visibility = View.VISIBLE
                        bottomSheetScrollView?.scrollTo(0, 0)
                        showSubOptions()
                    }
                }
                slideOffset > 0.5 -> { // Hidding
                    if (mSearchbar?.isVisible() == true) {
                        mSearchbar?.setHidden()
                    }
                    if (mToolbar?.visibility == View.VISIBLE) {
                        mToolbar?.visibility = View.GONE
                    }
                }
                else -> { // Visible
                    if (mSearchbar?.isVisible() == false) {
                        mSearchbar?.setVisible()
                        bottomSheetScrollView?.scrollTo(0, 0)
                        hideSubOptions()
                    }
                }
            }
        }

        override fun onPanelExpanded(panel: View) {
            mSlidingUpPanelWasExpanded = true
        }

        override fun onPanelCollapsed(panel: View) {
            // A collapse only recenters the camera after a prior expand. The flag is cleared here
            // so the next collapse needs a new expand.
            if (mSlidingUpPanelWasExpanded) {
                mSlidingUpPanelWasExpanded = false
                newCameraCenter()

                // In phases 1 and 2 the scroll is reset and the camera is recentered a second
                // time, after the reset.
                if (Companion.PANEL_CURRENT_PHASE == 1 || Companion.PANEL_CURRENT_PHASE == 2) {
                    bottomSheetScrollView?.scrollTo(0,0)
                    newCameraCenter()
                }
            }
        }

        override fun onPanelAnchored(panel: View) {}

        // When b is true the card fills the panel with square corners and no margins. Otherwise it
        // gets 10 radius, 8 elevation and 8dp margins on every side.
        override fun onPanelExpandedStateY(view: View, b: Boolean) {
            if (b) {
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
                    // Needs the fragment to be attached, because context is forced non-null.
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

    private val mPanelTaxiListener: SlidingUpPanelLayout.PanelSlideListener = object : SlidingUpPanelLayout.PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {

        }

        override fun onPanelExpanded(panel: View) {
            mSlidingUpPanelWasExpanded = true
        }

        override fun onPanelCollapsed(panel: View) {
            // The taxi panel recenters on collapse only if it was anchored before.
            if (mSlidingUpPanelAnchored) {
                mSlidingUpPanelAnchored = false
                newCameraCenter()
            }
        }

        // Anchoring always recenters and clears the expanded flag, so a later collapse is handled
        // by the anchored flag alone.
        override fun onPanelAnchored(panel: View) {
            mSlidingUpPanelAnchored = true

            if (mSlidingUpPanelWasExpanded) {
                mSlidingUpPanelWasExpanded = false
            }

            newCameraCenter()
        }

        override fun onPanelExpandedStateY(view: View, b: Boolean) {
            // Requires bottomSheetTaxi to be non-null and laid out in a FrameLayout. Otherwise
            // this cast throws.
            val layoutParams = bottomSheetTaxi?.layoutParams as FrameLayout.LayoutParams

            val backgroundGreen = mToolbar?.findViewById<FrameLayout>(R.id.bg_color_reveal_green)
            val backgroundAccent = mToolbar?.findViewById<FrameLayout>(R.id.bg_color_reveal_accent)

            // The animator runs from the current top margin to 0 when expanded, or to 8dp when
            // not. At density 2.0, 8dp is 16px.
            val animator: ValueAnimator = if (b) {
                val shadowCloseValue = ValueAnimator.ofInt(layoutParams.topMargin, 0)
                bottomSheetTaxi?.radius = 0.0f
                bottomSheetTaxi?.cardElevation = 0.0f

                // Once a taxi is found, the green background is revealed and the accent one is
                // kept invisible. Before that, only the accent background is used.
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

            // All four margins take the same animated value, so the card shrinks or grows evenly
            // on every side.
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

    private var preAuthResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val data: Intent? = result.data
            // An OK result with no data counts as a pre-auth failure.
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                val hubId = data.getStringExtra("preAuthHubId")
                // A null or empty hubId gives the try-later message, not the pre-auth error.
                if (hubId.isNullOrEmpty()) {
                    Utils.loge(TAG, "Pré-auth résultat webview : hubId == null")
                    bookingErrorHappend()
                    showErrorToast(getString(R.string.error_try_later))
                } else {
                    val paymentData = ValidCbMessage()
                    paymentData.hubId = hubId
                    // The request is queued on the checkValidCbMgr command list and is not handled
                    // here.
                    Variables.BASE_ACTIVITY.checkValidCbMgr.fromThreadCommands.add(Command(CommandType.CtRequestValidCb, paymentData))
                }
            } else {
                bookingErrorHappend()
                showErrorToast(getString(R.string.error_pre_auth))
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        //region LIFECYCLE
        // Add this fragment as an observer of its own lifecycle
        lifecycle.addObserver(this)
        // Holds the most recently attached instance.
        mFragment = this
        //endregion

        // In case there is no Geocoder, notify the user.
        if (!Geocoder.isPresent()) {
            // Shown on every attach while no Geocoder is present.
            Toast.makeText(Variables.BASE_ACTIVITY, R.string.no_geocoder_available, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDetach() {
        super.onDetach()

        //region LIFECYCLE
        // Remove this fragment from the lifecycle observers
        lifecycle.removeObserver(this)
        //endregion
    }
}
