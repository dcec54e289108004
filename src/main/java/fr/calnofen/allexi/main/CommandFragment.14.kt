package fr.calnofen.allexi.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.ResultReceiver
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.firebase.analytics.FirebaseAnalytics
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.components.SearchPoi
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.geocoder.GeocoderBridge
import fr.calnofen.allexi.config.ConfigData.getPassengerSpeFromId
import fr.calnofen.allexi.config.ConfigData.getVehicleSpeFromId
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.TaxiModel
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.utils.TripUtils
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Utils.timeToStrDate
import fr.calnofen.allexi.utils.Variables.BASE_ACTIVITY
import java.util.Calendar
import kotlin.math.max

class CommandFragment :
    Fragment(),
    OnMapReadyCallback,
    LifecycleObserver {

	// Views
	private var mSearchbar: Searchbar? = null

	/** Access bottom sheet panel */
	internal var mSlidingLayout: SlidingUpPanelLayout? = null

	internal var mEndMarker: Marker? = null

	/** Local ordering state */
	private var mOrderingState = 0



	/** Receives geocoder results when loading a trip to update */
	private var mUpdateTripResultReceiver: ResultReceiver? = null
	private var mUpdateId: String? = null
	private var mIsAnUpdate = false
	private var mDateTime = 0L
	private var mToolbarTitle: TextView? = null
	internal var isFromSearch = false
	/** Taxi information */
	private var taxiInfosTxt: TextView? = null

	/** Various views (bottom sheet, date, back button, constraints) */
	private var bottomSheetTaxiHeadGreen: View? = null
	private var bottomSheetTaxiProgress: View? = null
	private var mDate: TextView? = null
	private var mToolbarBackBtn: ImageView? = null
	private var constraintsRV: RecyclerView? = null
	internal var mDatabase: SqlDatabase? = null

	/** Comment and passengers views */
	private var commentTV: EditText? = null
	private var passengersTV: TextView? = null
	private var specifPassengers: Spe.Value? = null
	private lateinit var morePrecision: MorePrecisionDialog.MorePrecisionInterface
	/** Firebase Analytics  */
	private var mFirebaseAnalytics: FirebaseAnalytics? = null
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
			setPanelPhase(2)
			mToolbarTitle?.text = getString(R.string.toolbar_action2)
		} else {
			setPanelPhase(1)
			mToolbarTitle?.text = getString(R.string.toolbar_action1)
		}
	}

	fun orderUpdateUI() {
		mIsAnUpdate = true
		setPanelPhase(2)
		mToolbarTitle?.text = getString(R.string.toolbar_action2)
	}

    /** Fill the CommandFragment from a TripModel  */
	fun setDataFromTripModel(tripModel: TripList.Booking) {
		logd(TAG, "[UPDATE TRIP] setDataFromTripModel : $tripModel")
		animateDrawerIconToBackIcon(true)
		// The date and update id are loaded only when orderUpdateUI() has set mIsAnUpdate first. A
		// missing timestamp falls back to the current time.
		if (mIsAnUpdate) {
			mUpdateId = tripModel.id.toString()
			val cal = Calendar.getInstance()
			val dateTime = tripModel.timestamp ?: cal.timeInMillis
			mDate?.text = timeToStrDate(dateTime)
			mDateTime = dateTime
		}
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
            // Results arrive through mUpdateTripResultReceiver. The flag is true for the departure
            // and false for the destination below.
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
			// Without destination coordinates there is nothing to price, so the price is hidden.
			hidePrice()
		}

		// Find the passenger and vehicle specificities among the trip ids
		var spePassenger: Spe.Value? = null
		var speVehicle: Spe.Value? = null
		// Each non-empty id is looked up both as a passenger and as a vehicle specificity. A later
		// match overrides an earlier one, so the last matching id wins.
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
		// first is the promo code and second the remaining free text. When second is null, the
		// comment field keeps its previous text.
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
		// Deletes the row keyed by the stored "current_trip" id. This must run before that
		// preference is blanked below, or the id is lost.
		mDatabase?.deleteCurrentTrip(BaseActivity.mPreferences.getString("current_trip", null))
		// Reset Loading UI
		goneProgressBar()

		// Reset Ordering State and SharedPreferences
		mOrderingState = 0
		// "current_trip" is overwritten with an empty string, not removed, and "app_state" goes
		// back to 0 with mOrderingState.
		BaseActivity.mPreferences.edit().putString("current_trip", "").putInt("app_state", mOrderingState).apply()

		// Dismiss pending alerts
		AlertHelper.get().cancelAll()
		//  Reset UI
		baseActivityCall3()
	}

    /**
	 * Enregistre la course courante comme dernière course dans le
	 * SharedPreferences, puis la termine
	 */
    internal fun cancelTrip() {
		// Copies the current trip id into "last_trip" before finishTrip() blanks "current_trip".
		// Reversing the order would save an empty string.
		BaseActivity.mPreferences.edit().putString("last_trip", BaseActivity.mPreferences.getString("current_trip", "")).apply()
		finishTrip()
	}

    /**
	 * Enregistre la course courante comme terminée manuellement dans le
	 * SharedPreferences, puis la termine
	 */
    private fun endTrip() {
		// Same ordering rule as cancelTrip(): copy the id into "man_term_trip" first, then finish.
		BaseActivity.mPreferences.edit().putString("man_term_trip", BaseActivity.mPreferences.getString("current_trip", "")).apply()
		finishTrip()
	}


	private fun rippleEffect() {
		if (bottomSheetTaxiHeadGreen == null) {
			return
		}
		// The reveal starts at the left edge, vertically centred, and grows to the larger side.
		// For a 300x100 header it starts at (0, 50) with a final radius of 300.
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
					// The progress view is hidden only once the reveal has finished.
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
		btnCommanderNow.setOnClickListener {
			// States 3 to 5 reopen the matching panel phase. Otherwise a new immediate order needs
			// a departure in the search bar.
			when (mOrderingState) {
				3 -> {
					setPanelPhase(3)
					animateDrawerIconToBackIcon(true)
				}
				4, 5 -> {
					logw(TAG, "bottomSheetActions() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
					setPanelPhase(4)
					animateDrawerIconToBackIcon(true)
				}
				else ->
					if (mSearchbar != null && !mSearchbar!!.isDepartEmpty()) {
						// Log event for statistics
						val bundle = Bundle()
						bundle.putString("item_category", "Main")
						bundle.putString("item_name", "Commande pour tout de suite")
						mFirebaseAnalytics?.logEvent("view_item", bundle)

						setPanelPhase(1)
						animateDrawerIconToBackIcon(true)
						mToolbarTitle?.text = getString(R.string.toolbar_action1)
						// While ordering, the toolbar back button only collapses the panel.
						mToolbarBackBtn?.setOnClickListener { mSlidingLayout!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED }
					}
			}
		}
		btnCommanderResa.setOnClickListener {
			animateDrawerIconToBackIcon(true)
			if (mSearchbar != null && !mSearchbar!!.isDepartEmpty()) {
				// Log event for statistics
				val bundle = Bundle()
				bundle.putString("item_category", "Main")
				bundle.putString("item_name", "Reservation pour plus tard")
				mFirebaseAnalytics?.logEvent("view_item", bundle)

				setPanelPhase(2)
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
		val slideAnimator =
			if (animate) {
				// Only the forward direction enables home-as-up. Animating back does not disable
				// it.
				ValueAnimator.ofFloat(0f, 1f).also {
					// Enable the up ability on your ActionBar.
					BASE_ACTIVITY.supportActionBar?.setDisplayHomeAsUpEnabled(true)
				}
			} else {
				ValueAnimator.ofFloat(1f, 0f)
			}

		slideAnimator.addUpdateListener { valueAnimator: ValueAnimator ->
			val slideOffset = valueAnimator.animatedValue as Float
			// Feeding the offset to the drawer toggle morphs the drawer icon: 0 is the drawer
			// icon, 1 is the back arrow.
			BaseActivity.drawerToggle.onDrawerSlide(BaseActivity.mDrawerLayout, slideOffset)
		}

		slideAnimator.interpolator = DecelerateInterpolator()
		slideAnimator.duration = 500
		slideAnimator.start()
	}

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

	private fun setFromPlace(placeModel: PlaceModel) {
		logd(TAG, "[PLACE] setFromPlace | placeModel = $placeModel")

		isFromSearch = true
		mSearchbar?.setStartPlace(placeModel)
		logd(TAG, "[PLACE] setFromPlace | panel phase = $PANEL_CURRENT_PHASE")
		// Markers, price, POI search and availability are refreshed only in phases 1 and 2. The
		// camera is recentred in every phase.
		if (PANEL_CURRENT_PHASE == 1 ||
			PANEL_CURRENT_PHASE == 2
		) {
			setStartMarker(placeModel)
			// A price needs both ends, so it is shown only when a destination marker already
			// exists.
			if (mEndMarker != null) {
				showPrice(true)
			}

			SearchPoi.search(placeModel, morePrecision)
			getAvailable(placeModel.latLng)
		}

		newCameraCenter(true, placeModel)
	}

	private fun setToPlace(placeModel: PlaceModel) {
		mSearchbar?.setEndPlace(placeModel)
		setEndMarker(placeModel, true)
		// Unlike the departure, a new destination shows the price in any phase except 0.
		if (PANEL_CURRENT_PHASE != 0) {
			showPrice(true)
		}
		newCameraCenter(false)
	}

	companion object {
		private const val TAG = "CommandFragment"
		/** Current phase of the bottom panel  */
		private var PANEL_CURRENT_PHASE = 0
	}
}
