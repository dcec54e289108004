/*
 * Turns booking JSON into trip state: it tracks which booking is the current trip, raises
 * notifications when a booking's status changes, and updates the order screen. processTrips and
 * processTrip parse bookings with Gson. Each parsed booking either refreshes the stored current
 * trip, or it becomes the new current trip when none is stored and its status is 6 to 9. The
 * current_trip id, the man_term_trip id and an app_state integer live in default
 * SharedPreferences. The last-seen status of each booking lives in companion maps shared by every
 * caller. Most UI work is posted through CommandFragment.runOnUI and only when IS_APP_RUNNING is
 * true.
 */
package fr.calnofen.allexi.components

import android.content.SharedPreferences
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.model.CurrentTripModel
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.TaxiModel
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.model.TripList.Booking
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables.BASE_ACTIVITY
import fr.calnofen.allexi.utils.Variables.IS_APP_RUNNING
import org.json.JSONObject
import java.util.Collections

/**
 * Single shared handler reached through TripChange.get(); its only instance state is the
 * preferences handle.
 */
class TripChange {

    companion object {
        /**
         * Created lazily by get() on first use.
         */
        private var instance: TripChange? = null
        const val TAG = "TripChange"
        /**
         * Booking id to the status seen on the previous call for that booking; showTripNotif
         * compares against it to detect changes, and nothing here removes entries.
         */
        private var lastStates = LinkedHashMap<String, Int>()
        /**
         * Booking id to the status just received; showTripNotif writes it immediately before
         * comparing, so it always holds the current call's status for that id.
         */
        private var currentStates = LinkedHashMap<String, Int>()

        /**
         * Returns the same object on every call once created, so all callers share one preferences
         * handle and one pair of state maps.
         */
        fun get(): TripChange {
            if (instance == null) {
                instance = TripChange()
            }
            return instance!!
        }
    }

    /**
     * Read once at construction, so MainApplication.instance must already be set when get() is
     * first called, or the !! throws.
     */
    private val mPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.instance!!)

    /**
     * Handles a full booking list. A null response, or a list with null bookings, does nothing.
     * Any parse or runtime exception is caught and only logged, so a bad payload leaves the prefs
     * and UI unchanged.
     */
    fun processTrips(response: JSONObject?) {
        if (response == null) return
        val potentialBookings: MutableList<Booking> = ArrayList()
        try {
            val tripList: TripList =
                Gson().fromJson(response.toString(), TripList::class.java)
            val bookings: MutableList<Booking> = tripList.bookings ?: return
            // Reverse natural order of Booking, so potentialBookings[0] after the loop is the
            // first match in that order; this relies on Booking being Comparable.
            Collections.sort(bookings, Collections.reverseOrder())
            // An empty string means no current trip; both reads default to "" when the key is
            // absent.
            val currentTrip: String? = mPreferences.getString("current_trip", "")
            val manTermTrip: String? = mPreferences.getString("man_term_trip", "")
            var found = false
            var foundBooking: Booking? = null
            // Every booking gets a showTripNotif call, flagged as current only when its id equals
            // current_trip; if two entries share that id, the later one becomes foundBooking.
            for (booking in bookings) {
                if (currentTrip != null && currentTrip != "" && currentTrip == booking.id.toString()) {
                    found = true
                    foundBooking = booking
                    showTripNotif(booking, true)
                } else {
                    // && binds tighter than ||, so this reads as null OR (empty AND not
                    // man_term_trip). When current_trip is null the man_term_trip check is
                    // skipped; when it holds a different id, nothing is collected.
                    if (currentTrip == null || currentTrip == "" && manTermTrip != booking.id.toString()) {
                        if (booking.bookingStatus != null) {
                            // Only statuses 6, 7, 8 and 9 qualify for adoption as the new current
                            // trip, e.g. a booking in status 5 or 10 is only notified.
                            if (booking.bookingStatus!! >= 6 && booking.bookingStatus!! < 10) {
                                potentialBookings.add(booking)
                                Utils.loge(
                                    "CheckCommingTripsStateThread",
                                    "ADD potentialBooking = $booking"
                                )
                            }
                        }
                    }
                    showTripNotif(booking, false)
                }
            }
            // A stored current trip that is still in the list takes priority; otherwise the first
            // collected candidate, if any, is adopted, and addNewCurrentTrip ignores null.
            if (found) {
                updateCurrentTripView(foundBooking)
            } else {
                addNewCurrentTrip(if (potentialBookings.isNotEmpty()) potentialBookings[0] else null)
            }
        } catch (e: Exception) {
            Utils.loge(
                "CheckCommingTripsStateThread",
                "Erreur : " + e.message
            )
        }
    }

    /**
     * Single-booking version of processTrips with the same rules. A null data object returns at
     * once. A null result from Gson makes a later booking!! throw, and the catch only logs it.
     */
    fun processTrip(data: JSONObject?) {
        if (data == null) return
        val potentialBookings: MutableList<Booking> = ArrayList()
        try {
            val booking: Booking? = Gson().fromJson(data.toString(), Booking::class.java)
            var found = false
            var foundBooking: Booking? = null
            val currentTrip: String? = mPreferences.getString("current_trip", "")
            val manTermTrip: String? = mPreferences.getString("man_term_trip", "")
            // Matching the stored current trip refreshes its view; any other booking follows the
            // same candidate rule as the list version.
            if (currentTrip != null && currentTrip != "" && currentTrip == booking!!.id.toString()) {
                found = true
                foundBooking = booking
                showTripNotif(booking!!, true)
            } else {
                if (currentTrip == null || currentTrip == "" && manTermTrip != booking!!.id.toString()) {
                    if (booking!!.bookingStatus != null) {
                        if (booking.bookingStatus!! >= 6 && booking.bookingStatus!! < 10) {
                            potentialBookings.add(booking)
                            Utils.loge(
                                "CheckCommingTripsStateThread",
                                "ADD potentialBooking = $booking"
                            )
                        }
                    }
                }
                showTripNotif(booking!!, false)
            }
            if (found) {
                updateCurrentTripView(foundBooking)
            } else {
                addNewCurrentTrip(if (potentialBookings.isNotEmpty()) potentialBookings[0] else null)
            }
        } catch (e: Exception) {
            Utils.loge(
                "CheckCommingTripsStateThread",
                "Erreur : " + e.message
            )
        }
    }

    /**
     * Maps the current booking's status to app state and UI. Status 1 sets app_state 3, statuses 5
     * to 9 go through updateCurrentTaxiState, 10 ends the trip and 11 cancels it. Any other
     * status, or a null status, changes nothing.
     */
    private fun updateCurrentTripView(booking: Booking?) {
        if (booking == null) return
        if (booking.bookingStatus == null) return
        when (booking.bookingStatus) {
            1 -> {
                mPreferences.edit().putInt("app_state", 3).apply()
                if (IS_APP_RUNNING) {
                    CommandFragment.runOnUI(Runnable {
                        CommandFragment.instance.preSearchUi()
                        CommandFragment.instance.mTextOrderButton?.setText(R.string.show_order)
                        CommandFragment.instance.mTextOrderButtonDesc?.setVisibility(
                            View.GONE
                        )
                    })
                }
            }

            // Statuses 5 to 9 differ only in the state number and the localized description passed
            // on.
            5 -> {
                val state5Str: String =
                    MainApplication.instance!!.getApplicationContext().getString(R.string.state_5_str)
                updateCurrentTaxiState(booking, 5, state5Str)
            }

            6 -> {
                val state6Str: String =
                    MainApplication.instance!!.getApplicationContext().getString(R.string.state_6_str)
                updateCurrentTaxiState(booking, 6, state6Str)
            }

            7 -> {
                val state7Str: String =
                    MainApplication.instance!!.getApplicationContext().getString(R.string.state_7_str)
                updateCurrentTaxiState(booking, 7, state7Str)
            }

            8 -> {
                val state8Str: String =
                    MainApplication.instance!!.getApplicationContext().getString(R.string.state_8_str)
                updateCurrentTaxiState(booking, 8, state8Str)
            }

            9 -> {
                val state9Str: String =
                    MainApplication.instance!!.getApplicationContext().getString(R.string.state_9_str)
                updateCurrentTaxiState(booking, 9, state9Str)
            }

            // Ending and cancelling happen only while the app runs; otherwise current_trip stays
            // set and the same booking is seen again as current on a later call.
            10 -> {
                if (IS_APP_RUNNING) {
                    CommandFragment.runOnUI(Runnable {
                        // Read inside the Runnable, so it is the id stored when the UI thread runs
                        // this, not when the status arrived.
                        val currentTrip: String? = mPreferences.getString("current_trip", "")
                        Utils.loge(
                            "CheckCommingTripsStateThread",
                            "COURSE $currentTrip TERMINEE"
                        )
                        BASE_ACTIVITY.commandSwitch()
                        // Copies current_trip into last_trip before cncl clears current_trip;
                        // swapping these steps would store an empty last_trip.
                        mPreferences.edit()
                            .putString("last_trip", mPreferences.getString("current_trip", ""))
                            .apply()
                        BASE_ACTIVITY.showEndTripDialog()
                        CommandFragment.instance.reinitUi()
                        // cncl compares this id against the stored one again, so it clears only if
                        // current_trip was not replaced in between.
                        cncl(currentTrip!!, mPreferences)
                    })
                }
            }

            // Same teardown as status 10, but with no last_trip copy and the cancellation dialog
            // instead of the end-of-trip dialog.
            11 -> {
                if (IS_APP_RUNNING) {
                    CommandFragment.runOnUI(Runnable {
                        val currentTrip: String? = mPreferences.getString("current_trip", "")
                        Utils.loge(
                            "CheckCommingTripsStateThread",
                            "COURSE $currentTrip ANNULEE"
                        )
                        BASE_ACTIVITY.commandSwitch()
                        cncl(currentTrip!!, mPreferences)
                        cnclDialog()
                        CommandFragment.instance.reinitUi()
                    })
                }
            }

            else -> {}
        }
    }

    /**
     * Makes a booking the current trip. It stores its id, saves a CurrentTripModel row to
     * SqlDatabase, then refreshes the view and the order screen. Null input does nothing.
     */
    private fun addNewCurrentTrip(potentialBooking: Booking?) {
        if (potentialBooking == null) return
        // Stored first, so later processTrips calls already treat this booking as the current
        // trip.
        mPreferences.edit().putString("current_trip", potentialBooking.id.toString()).apply()
        // Pickup text built from the address parts, e.g. number 12, street Rue Haute, zipcode
        // 75001, city Paris gives "12 Rue Haute, 75001 Paris". With no number it starts with a
        // space.
        var fromStr = ""
        if (potentialBooking.number != null) fromStr += potentialBooking.number
        if (potentialBooking.street != null) fromStr += " " + potentialBooking.street
        if (potentialBooking.zipcode != null) {
            // The zipcode and city are each skipped when the text built so far already contains
            // them, so a street field that includes them does not repeat them.
            if (!fromStr.contains(potentialBooking.zipcode!!)) {
                fromStr += ", " + potentialBooking.zipcode
            }
        }
        if (potentialBooking.city != null) {
            if (!fromStr.contains(potentialBooking.city!!)) {
                fromStr += " " + potentialBooking.city
            }
        }
        val currentTrip: CurrentTripModel = CurrentTripModel()
        currentTrip.id = 0
        // Empty ids are skipped. A non-numeric id is logged and skipped. When several ids match a
        // passenger spe, the last one sets currentTrip.passengers.
        for (speId in potentialBooking.arraySpecificIds) {
            if (speId != "") {
                try {
                    // The same id is parsed twice, once per lookup; a parse failure jumps to the
                    // catch before either lookup sets anything.
                    val passengerSpe: Spe.Value? = ConfigData.getPassengerSpeFromId(Integer.parseInt(speId))
                    if (passengerSpe != null) {
                        currentTrip.passengers = passengerSpe.label
                    }
                    val autreSpe: Spe.Value? = ConfigData.getAutreSpeFromId(Integer.parseInt(speId))
                    if (autreSpe != null) {
                        autreSpe.label + ", "
                    }
                } catch (e: Exception) {
                    Utils.loge(
                        "CheckCommingTripsStateThread",
                        "Impossible de caster l'id de la spécificité en int"
                    )
                }
            }
        }
        currentTrip.fromStr = fromStr
        // A missing departure or destination coordinate is stored as 0.0.
        currentTrip.fromPos_lat = if (potentialBooking.departureLatitude != null) potentialBooking.departureLatitude!! else 0.0
        currentTrip.fromPos_lng = if (potentialBooking.departureLongitude != null) potentialBooking.departureLongitude!! else 0.0
        // A missing destination becomes the localized no_destination text.
        currentTrip.toStr =
            if (potentialBooking.destination != null) potentialBooking.destination else BASE_ACTIVITY.getString(
                R.string.no_destination
            )
        currentTrip.toPos_lat = if (potentialBooking.destinationLatitude != null) potentialBooking.destinationLatitude!! else 0.0
        currentTrip.toPos_lng = if (potentialBooking.destinationLongitude != null) potentialBooking.destinationLongitude!! else 0.0
        SqlDatabase.getInstance(BASE_ACTIVITY).addCurrentTrip(currentTrip)
        // The adopted booking has status 6 to 9, so this path goes through updateCurrentTaxiState
        // and sets app_state 4.
        updateCurrentTripView(potentialBooking)
        CommandFragment.instance.setPendingTripUI()
        CommandFragment.instance.loadInfosFromBooking(potentialBooking)
    }

    /**
     * Raises a notification only when a booking's status differs from the one recorded on the
     * previous call for that id. The first sighting of an id only records a baseline, e.g. booking
     * 42 seen at 5, then at 6, notifies once for 6, and a further 6 does nothing. Null statuses
     * are ignored.
     */
    private fun showTripNotif(booking: Booking, isCurrent: Boolean) {
        if (booking.bookingStatus == null) return
        val state: Int = booking.bookingStatus!!
        currentStates[booking.id.toString()] = state
        if (lastStates.containsKey(booking.id.toString())) {
            // Returns before the update at the end, which would write the same value anyway.
            if (currentStates[booking.id.toString()] == lastStates[booking.id.toString()]) return
            when (state) {
                0 -> {
                    lastStates[booking.id.toString()] = 0
                }

                // Status 1 notifies only for the current trip; other bookings in status 1 are
                // recorded silently.
                1 -> {
                    Utils.logw(
                        "CheckCommingTripsStateThread",
                        "showTripNotif - Création notification En attente de confirmation !"
                    )
                    if (isCurrent) {
                        val helper: AlertHelper = AlertHelper.init(AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE)
                        helper.start(
                            MainApplication.instance!!.applicationContext,
                            booking,
                            MainApplication.instance!!.applicationContext.getString(R.string.getting_a_taxi)
                        )
                    }
                }

                // Statuses 2, 3 and 4 only update the recorded state.
                2 -> {}
                3 -> {}
                4 -> {}
                5 -> {
                    Utils.logw(
                        "CheckCommingTripsStateThread",
                        "showTripNotif - Création notification Course attribuée !"
                    )
                    // Separate notification ids for the current trip and for other trips
                    val notifId: Int =
                        if (isCurrent) AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE else AlertHelper.TYPE_OTHER_TRIP_STATE_CHANGE
                    // Every non-current trip shares one id.
                    val helper: AlertHelper = AlertHelper.init(notifId)
                    helper.start(
                        MainApplication.instance!!.applicationContext,
                        booking,
                        MainApplication.instance!!.applicationContext.getString(R.string.state_5_notif)
                    )
                }

                6 -> {
                    Utils.logw(
                        "CheckCommingTripsStateThread",
                        "showTripNotif - Création notification Taxi en approche !"
                    )
                    val notifId: Int =
                        if (isCurrent) AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE else AlertHelper.TYPE_OTHER_TRIP_STATE_CHANGE
                    val helper: AlertHelper = AlertHelper.init(notifId)
                    helper.start(
                        MainApplication.instance!!.applicationContext,
                        booking,
                        MainApplication.instance!!.applicationContext.getString(R.string.state_6_notif)
                    )
                }

                7 -> {
                    Utils.logw(
                        "CheckCommingTripsStateThread",
                        "showTripNotif - Création notification Taxi à proximité !"
                    )
                    val notifId: Int =
                        if (isCurrent) AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE else AlertHelper.TYPE_OTHER_TRIP_STATE_CHANGE
                    val helper: AlertHelper = AlertHelper.init(notifId)
                    helper.start(
                        MainApplication.instance!!.applicationContext,
                        booking,
                        MainApplication.instance!!.applicationContext.getString(R.string.state_7_notif)
                    )
                }

                8 -> {
                    Utils.logw(
                        "CheckCommingTripsStateThread",
                        "showTripNotif - Création notification Taxi présent sur le lieu de prise en charge !"
                    )
                    val notifId: Int =
                        if (isCurrent) AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE else AlertHelper.TYPE_OTHER_TRIP_STATE_CHANGE
                    val helper: AlertHelper = AlertHelper.init(notifId)
                    helper.start(
                        MainApplication.instance!!.applicationContext,
                        booking,
                        MainApplication.instance!!.applicationContext.getString(R.string.state_8_notif)
                    )
                }

                // Status 9 sends no new notification and calls cancelAll on AlertHelper.get().
                9 -> {
                    Utils.logw(
                        "CheckCommingTripsStateThread",
                        "showTripNotif - Fin des notifications : Client à bord !"
                    )
                    AlertHelper.get().cancelAll()
                }

                10 -> {
                    Utils.logw(
                        "CheckCommingTripsStateThread",
                        "showTripNotif - Création notification Course terminée !"
                    )
                    val notifId: Int =
                        if (isCurrent) AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE else AlertHelper.TYPE_OTHER_TRIP_STATE_CHANGE
                    val helper: AlertHelper = AlertHelper.init(notifId)
                    helper.start(MainApplication.instance!!.applicationContext, booking, "Course terminée")
                }

                11 -> {
                    Utils.logw(
                        "CheckCommingTripsStateThread",
                        "showTripNotif - Création notification Course annulée !"
                    )
                    val notifId: Int =
                        if (isCurrent) AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE else AlertHelper.TYPE_OTHER_TRIP_STATE_CHANGE
                    val helper: AlertHelper = AlertHelper.init(notifId)
                    helper.start(
                        MainApplication.instance!!.applicationContext,
                        booking,
                        "Votre course a été annulée"
                    )
                }
            }
        } else {
            // No earlier status for this id, so only the baseline below is stored.
            Utils.logw(
                "CheckCommingTripsStateThread",
                "showTripNotif : Aucune action : aucune donnée existante pour cette course"
            )
        }
        // Recorded for every change and every first sighting, so each status produces at most one
        // notification per booking.
        lastStates[booking.id.toString()] = state
    }

    /**
     * Shows an assigned taxi for statuses 5 to 9. It sets app_state 4, fills a TaxiModel from the
     * booking's car, driver and wait fields, and passes it to CommandFragment.
     */
    private fun updateCurrentTaxiState(booking: Booking, state: Int, desc: String) {
        mPreferences.edit().putInt("app_state", 4).apply()
        val info: TaxiModel = TaxiModel()
        info.brand = booking.brandCar
        info.color = booking.colorCar
        info.model = booking.modelCar
        info.taxi = booking.driverCode
        // The ETA is the driverWaiting value turned into text as received.
        info.eta =
            booking.driverWaiting.toString()
        // A position is sent only when both coordinates are non-zero. A 0.0 in either one skips
        // updateTaxiPos and leaves the model without driver coordinates.
        if (booking.driverLatitude != 0.0 && booking.driverLongitude != 0.0) {
            info.driverLatitude = booking.driverLatitude
            info.driverLongitude = booking.driverLongitude
            if (IS_APP_RUNNING) {
                CommandFragment.runOnUI(Runnable { CommandFragment.instance.updateTaxiPos(info) })
            }
        }
        info.state = state
        info.description = desc
        // taxiFound receives the model with state and description set; the position update above
        // is posted separately.
        if (IS_APP_RUNNING) {
            CommandFragment.runOnUI(Runnable {
                CommandFragment.instance.taxiFound(info)
                CommandFragment.instance.mTextOrderButton?.setText(R.string.show_order)
                CommandFragment.instance.mTextOrderButtonDesc?.setVisibility(
                    View.GONE
                )
                CommandFragment.instance.loadInfosFromBooking(booking)
            })
        }
    }

    /**
     * Clears the current trip only if the stored id still equals idReservation. It resets
     * current_trip to "" and app_state to 0, then moves the order screen back to idle while the
     * app runs.
     */
    private fun cncl(idReservation: String, mPreferences: SharedPreferences) {
        if (mPreferences.getString("current_trip", "") == idReservation) {
            mPreferences.edit().putString("current_trip", "")
                .putInt("app_state", 0).apply()
            if (IS_APP_RUNNING) {
                // The ordering state is reset even when another drawer item is shown; the taxi is
                // removed only when the command fragment is the one displayed.
                BASE_ACTIVITY.mCommandFragment.mOrderingState = 0
                if (BASE_ACTIVITY.mCurrentDrawerItem.fragment == BASE_ACTIVITY.mCommandFragment) {
                    CommandFragment.instance.removeTaxiAndBackToIdlePhase()
                }
            }
        }
    }

    /**
     * Shows a non-cancellable cancellation dialog on the UI thread while the app runs.
     */
    private fun cnclDialog() {
        if (!IS_APP_RUNNING) return
        CommandFragment.runOnUI(Runnable {
            val builder: MaterialAlertDialogBuilder =
                MaterialAlertDialogBuilder(
                    ContextThemeWrapper(
                        BASE_ACTIVITY,
                        R.style.AlertDialogMaterialTheme
                    )
                )
            // setCancelable(false) stops back presses and outside touches from closing it, so only
            // the OK button dismisses it.
            builder.setTitle("Course annulée").setMessage("Oh.. votre course semble avoir été annulée.").setCancelable(false)
                .setPositiveButton("OK", { dialog, which -> }).create().show()
        })
    }
}
