package fr.calnofen.allexi.main

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.android.material.chip.Chip
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.command.ValidCbMessage
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.model.Booking
import fr.calnofen.allexi.model.BookingCB
import fr.calnofen.allexi.model.BookingRequest
import fr.calnofen.allexi.model.CalendarModel
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.model.CurrentTripModel
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import org.json.JSONException
import org.json.JSONObject

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    private var departTV: TextView? = null
    private var arriveeTV: TextView? = null

    private var specifVehicle: Spe.Value? = null
    private var specifPassengers: Spe.Value? = null

    // 94 = credit card, 1 = on account, anything else = paid on board
    internal var selectedPaymentMethod: Int? = null
    /**
     * When true, the request updates booking mUpdateId instead of creating a new one.
     */
    private var mIsAnUpdate: Boolean = false
    private var mUpdateId: String? = null
    /**
     * 0 means an immediate trip; any other value is the pickup time in milliseconds.
     */
    private var mDateTime: Long = 0
    private var mCCSelected: Card? = null
    private var mCalendarModel: CalendarModel? = null
    internal var priceId: String? = null
    private lateinit var mCodePromoChip: Chip

    private var passengerRecapTV: TextView? = null
    private var passengerRecapLayout: View? = null
    private var paymentRecapTV: TextView? = null
    private var paymentRecapImg: ImageView? = null
    private var commentTV: EditText? = null

    private lateinit var preAuthResultLauncher: ActivityResultLauncher<Intent>

    internal var mDatabase: SqlDatabase? = null
    internal var mStartMarker: Marker? = null
    internal var mEndMarker: Marker? = null

    private var passengersTV: TextView? = null

    internal var priceValueTV: TextView? = null

    // Builds a trip request from the screen state, sends it to the server and handles the answer.
    fun resquestTrip(pickup: PlaceModel, destination: PlaceModel?) {
        if (mStartMarker == null) {
            errorHappend()
            showErrorToast(getString(R.string.error_departure_address))
            return
        }

        // Updates go out as a PUT to the plain booking endpoint, which has no card
        // pre-authorisation step. A card-paid update is therefore refused before anything is
        // stored or sent.
        if (mIsAnUpdate && selectedPaymentMethod == 94) {
            errorHappend()
            showErrorToast(getString(R.string.error_update_cb_booking))
            return
        }

        val currentTrip = CurrentTripModel()

        // -1 marks a scheduled trip (a date was chosen) and 0 an immediate one.
        if (mDateTime != 0L) {
            currentTrip.id = -1
        } else {
            currentTrip.id = 0
        }

        currentTrip.payment = if (selectedPaymentMethod == 94) {
            getString(R.string.credit_card)
        } else if (selectedPaymentMethod == 1) {
            getString(R.string.payment_on_account)
        } else {
            getString(R.string.payment_onboard)
        }

        currentTrip.price = priceValueTV?.text.toString()
        currentTrip.passengers = passengersTV?.text.toString()
        currentTrip.fromStr = PlaceUtils.getFormatedAddress(pickup)
        currentTrip.fromPos_lat = mStartMarker?.position?.latitude ?: 0.0
        currentTrip.fromPos_lng = mStartMarker?.position?.longitude ?: 0.0

        if (destination != null) {
            currentTrip.toStr = PlaceUtils.getFormatedAddress(destination)
            currentTrip.toPos_lat = mEndMarker?.position?.latitude ?: 0.0
            currentTrip.toPos_lng = mEndMarker?.position?.longitude ?: 0.0
        }

        currentTrip.comment = commentTV?.text.toString()
        // The trip is stored locally before the request is sent, so it is kept even when the
        // server call fails.
        mDatabase?.addCurrentTrip(currentTrip)

        // A scheduled trip sends its formatted date and gets a calendar entry. An immediate trip
        // sends a null date and fills the on-screen recap instead.
        val dateStr = if (mDateTime != 0L) {
            val dateStr = Utils.timeMillisToStrDate(mDateTime)
            mCalendarModel = CalendarModel(
                mDateTime,
                PlaceUtils.getFormatedAddress(pickup),
                PlaceUtils.getFormatedAddress(destination)
            )
            dateStr
        } else {
            paymentRecapTV?.text = if (selectedPaymentMethod == 94) {
                getString(R.string.credit_card)
            } else if (selectedPaymentMethod == 1) {
                getString(R.string.payment_on_account)
            } else {
                getString(R.string.payment_onboard)
            }

            // An empty passenger field hides the passenger row of the recap rather than showing a
            // blank value.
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

            if (selectedPaymentMethod == 94) {
                paymentRecapImg?.setImageResource(R.drawable.ic_credit_card_24dp)
            } else if (selectedPaymentMethod == 1) {
                paymentRecapImg?.setImageResource(R.drawable.ic_en_compte)
            } else {
                paymentRecapImg?.setImageResource(R.drawable.ic_cash)
            }
            null
        }

        val address = BookingRequest.Address(
            pickup.city, pickup.formatedStreet, pickup.formatedNumber,
            pickup.zipCode, pickup.latitude, pickup.longitude,
            true, "", pickup.placeId
        )

        val request = BookingRequest(
            BaseActivity.mPreferences.getString("firstname", ""),
            BaseActivity.mPreferences.getString("lastname", ""),
            BaseActivity.mPreferences.getString("country", ""),
            BaseActivity.mPreferences.getString("mobile", ""),
            BaseActivity.mPreferences.getString("email", ""),
            address, dateStr
        )

        specifVehicle?.let { request.addSpecif(it.id) }
        specifPassengers?.let { request.addSpecif(it.id) }
        // Every constraint checked in the current company's configuration is sent along with the
        // vehicle and passenger choices.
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

        if (selectedPaymentMethod == 94) {
            request.setCard(mCCSelected?.id)
        }

        // Copied once so that the callback branches on the method the request was built with, even
        // if the selection changes while the call is in flight.
        val payment = selectedPaymentMethod
        // The payment code is sent in the same specif list as the vehicle, passenger and
        // constraint ids, so 94 or 1 travels as one more specif.
        payment?.let { request.addSpecif(it) }
        priceId?.let { request.setPriceId(it) }

        val codePromoString = mCodePromoChip.text
        val tripCommentString = commentTV?.text.toString()
        var tripComment = ""
        // The promo text comes first, then the user comment, joined by one space only when both
        // are non-blank. With promo "ABC" and comment "gate 2", the message is the codepromo
        // string for "ABC", a space, then "gate 2". With neither, the message is empty.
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

        // A group id is sent only when national coverage is enabled.
        if (ConfigData.couvertureNationale) {
            request.setGroupId(ConfigData.getCurrentGroupId())
        }
        if (mIsAnUpdate) {
            // A non-numeric update id becomes a null body id, while the URL path still carries the
            // raw string.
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
                // New card bookings use their own endpoint, and the answer is parsed as BookingCB
                // rather than Booking.
                val url = if (payment == 94) {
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
                    val responseStatuscode = response["statusCode"]
                    val responseStatusMessage = response.optString("statusMessage")
                    if (tripSuccess(responseStatuscode, responseStatusMessage)) {
                        if (payment != 94) {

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

                            // A null flag counts as false. Without secure mode, no pre-auth screen
                            // is shown, and a validation command carrying the hub id is queued for
                            // the check-valid-card manager.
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
                    // This runs whenever a response arrives, even when tripSuccess rejects it. The
                    // error path resets the screen through bookingErrorHappend instead.
                    goneProgressBar()
                }

                override fun onError(anError: ANError) {
                    bookingErrorHappend()
                    showErrorToast(getString(R.string.error_try_later))
                }
            })
        } catch (e: JSONException) {
            bookingErrorHappend()
            Utils.loge("LoginActivity", "Erreur inscription : " + e.message)
            showErrorToast(getString(R.string.error_connectivity))
        }
    }

    companion object {
        const val TAG: String = "CommandFragment"
    }
}
