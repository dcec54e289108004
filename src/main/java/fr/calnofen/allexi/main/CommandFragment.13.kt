package fr.calnofen.allexi.main

import android.content.Context
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.androidnetworking.R as AndroidNetworkingR
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.model.Booking
import fr.calnofen.allexi.model.CalendarModel
import fr.calnofen.allexi.model.TaxiModel
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import org.json.JSONException

/**
 * mOrderingState is mirrored into the "app_state" preference on every change. The values written
 * here are 0 after a failed booking, 4 once a taxi is found, and 5 when the taxi reports state 9.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    var mDatabase: SqlDatabase? = null

    /**
     * Zero selects the immediate-order path in processTrip and bookingErrorHappend. Any other
     * value selects the scheduled-booking path.
     */
    private var mDateTime: Long = 0
    private var mTaxiFound: Boolean = false
    private var mOrderingState: Int = 0

    private var mCalendarModel: CalendarModel? = null

    // BottomSheet Views
    private var foundTxt: TextView? = null
    private var etaTaxiValueTxt: TextView? = null
    private var etaTaxiUnitTxt: TextView? = null
    var mSlidingLayout: SlidingUpPanelLayout? = null
    private var bottomSheetTaxiHeadGreen: View? = null
    private var bottomSheetTaxiCancel: View? = null
    private var bottomSheetTaxiEnd: View? = null

    companion object {
        /**
         * This lives in the companion object, so every instance of this fragment shares it, and it
         * outlives a recreated fragment.
         */
        private var PANEL_CURRENT_PHASE = 0
    }

    /**
     * Only the code "200" returns true. Every other code except "401" first rolls the order back
     * through bookingErrorHappend and then shows its toast.
     */
    private fun tripSuccess(responseStatusCode: Any?, message: String?) : Boolean {
        var status = false
        try {
            // The code can arrive as a number or a string. A Double keeps its decimal, so 400.1
            // becomes "400.1" and reaches the dotted cases below.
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
                    // This shows the server-supplied message rather than a local string.
                    showErrorToast(message)
                }
                "401" -> {
                    Utils.loge("CommandFragment", "ERREUR inconnue")
                    showErrorToast(getString(R.string.error))
                    // This skips bookingErrorHappend, so no trip row is deleted and the ordering
                    // state is not reset before logout.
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
                    showErrorToast(getString(R.string.no_coverage, getString(AndroidNetworkingR.string.app_name)))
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

    fun processTrip(booking: Booking) {
        // booking.id is nullable, so a null id yields the string "null" here. The axygestId below
        // is left unset in that case.
        var tripId = booking.id.toString()

        // This is the immediate order. The trip becomes current, a persistent alert starts with
        // the application context, and the panel moves to phase 3.
        if (mDateTime == 0.toLong()) {
            BaseActivity.mPreferences.edit().putString("current_trip", tripId).apply()
            mDatabase?.updateTrip(tripId)

            val tripBooking = TripList.Booking()
            if (booking.id != null) {
                tripBooking.axygestId = booking.id!!.toString()
            }

            AlertHelper.init(437649)
                    .start(MainApplication.instance!!.applicationContext, tripBooking,
                            MainApplication.instance!!.applicationContext.getString(R.string.getting_a_taxi), true)

            setPanelPhase(3)
        } else {
            mDatabase?.updateBookingTrip(tripId)

            // This throws if mCalendarModel was never set before a scheduled booking completes.
            Variables.BASE_ACTIVITY.addEnventIntoCalendar(mCalendarModel!!)

            // Resetting to zero makes the next order, and any later bookingErrorHappend, take the
            // immediate path.
            mDateTime = 0

            Utils.logw("CommandFragment", "resquestTrip() onResponse [AVANT] PANEL_CURRENT_PHASE = " + PANEL_CURRENT_PHASE)
            baseActivityCall2()

            // If the fragment is detached, or no inflater is returned, this exits processTrip
            // entirely. reinitTripInterface and the broadcast below are then skipped too.
            val context = context ?: return
            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(context, R.style.AlertDialogMaterialTheme))
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return
            val layout = inflater.inflate(R.layout.dialog_booking_created, null)
            val messageTxt = layout.findViewById<TextView>(R.id.order_end_message)
            val defaultMessage = getString(R.string.booking_saved_desc, getString(AndroidNetworkingR.string.app_name))
            val messageResa = ConfigData.messageEndBooking
            Utils.loge("BaseActivity", "message : $messageResa")
            // A configured end-of-booking message takes precedence over the default text.
            messageTxt.text = messageResa ?: defaultMessage

            builder.setView(layout)
            val dialog = builder.create()
            dialog.show()
            // After this, the dialog can only be closed by its button.
            dialog.setCancelable(false)

            layout.findViewById<Button>(R.id.button_action).setOnClickListener { dialog.dismiss() }

        }

        reinitTripInterface()

        val intent = Intent()
        // Restricting the broadcast to this app's package keeps other apps from receiving it.
        intent.setPackage(requireContext().packageName)
        intent.action = "com.welremex.tessa.taxi_toulouse.updateCTrips"
        instance.activity?.sendBroadcast(intent)
    }

    private fun bookingErrorHappend() {
        goneProgressBar()

        // The argument to deleteCurrentTrip depends on the order type: null for an immediate
        // order, "-1" for a scheduled one.
        if (mDateTime == 0.toLong()) {
            mDatabase?.deleteCurrentTrip(null)
        } else {
            mDatabase?.deleteCurrentTrip("-1")
        }

        mOrderingState = 0
        // This stops the alert started in processTrip for an immediate order.
        AlertHelper.get().cancelAll()

        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()

        baseActivityCall3()
    }

    fun preAuthError() {
        bookingErrorHappend()
        showErrorToast(getString(R.string.error_pre_auth))
    }

    private fun setFoundTaxi() {
        mTaxiFound = true

        // Phase and ordering state both become 4. taxiFound checks the phase before swapping the
        // cancel and end views.
        mOrderingState = 4
        PANEL_CURRENT_PHASE = 4

        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()

        bottomSheetTaxiHeadGreen?.visibility = View.VISIBLE

        hideOrderLayout(false)

        mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED


        clearPolylines()
    }

    fun taxiFound(taxiModel: TaxiModel) {

        runOnUI(Runnable {
            // mTaxiFound keeps setFoundTaxi and the ripple to the first update. Later updates only
            // refresh the taxi details.
            if (!mTaxiFound) {
                setFoundTaxi()
                rippleEffect()
            }

            setTaxiInformations(taxiModel)

            val description = taxiModel.description
            // A null description leaves the previous text in place.
            if (description != null) {
                foundTxt?.text = description
            }

            // States other than 5 to 9 only refresh the taxi information and description.
            when (taxiModel.state) {
                5, 6, 7 -> {
                    etaTaxiValueTxt?.text = taxiModel.eta
                    etaTaxiValueTxt?.visibility = View.VISIBLE
                    etaTaxiUnitTxt?.visibility = View.VISIBLE

                    // "0" and "1" take the singular unit. A missing ETA shows a placeholder with
                    // the plural unit.
                    when (taxiModel.eta) {
                        "0", "1" -> etaTaxiUnitTxt?.text = getString(R.string.min)
                        null, "" -> {
                            etaTaxiValueTxt?.text = getString(R.string.suspension_point)
                            etaTaxiUnitTxt?.text = getString(R.string.mins)
                        }
                        else -> etaTaxiUnitTxt?.text = getString(R.string.mins)
                    }

                    // The cancel and end views are only switched in panel phases 3 and 4. Other
                    // phases keep whatever is shown.
                    if (PANEL_CURRENT_PHASE == 3 || PANEL_CURRENT_PHASE == 4) {
                        bottomSheetTaxiCancel?.visibility = View.VISIBLE
                        bottomSheetTaxiEnd?.visibility = View.GONE
                    }
                }
                8 -> {
                    etaTaxiValueTxt?.visibility = View.GONE
                    etaTaxiUnitTxt?.visibility = View.GONE

                    if (PANEL_CURRENT_PHASE == 3 || PANEL_CURRENT_PHASE == 4) {
                        bottomSheetTaxiCancel?.visibility = View.VISIBLE
                        bottomSheetTaxiEnd?.visibility = View.GONE
                    }
                }
                9 -> {
                    etaTaxiValueTxt?.visibility = View.GONE
                    etaTaxiUnitTxt?.visibility = View.GONE

                    // State 9 is persisted as ordering state 5, and the cancel view gives way to
                    // the end view.
                    mOrderingState = 5
                    BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()

                    if (PANEL_CURRENT_PHASE == 3 || PANEL_CURRENT_PHASE == 4) {
                        bottomSheetTaxiCancel?.visibility = View.GONE
                        bottomSheetTaxiEnd?.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

}
