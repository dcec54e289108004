package fr.calnofen.allexi.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.TripPreCheck
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.main.dialog.DuplicateTripDialog
import fr.calnofen.allexi.main.dialog.ToastErrorDialog
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.TimeUtils
import fr.calnofen.allexi.utils.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    private var mOrderingState = 0
    var mSlidingLayout: SlidingUpPanelLayout? = null

    var mStartMarker: Marker? = null

    var mEndMarker: Marker? = null

    private var mSearchbar: Searchbar? = null

    private var departTV : TextView? = null

    private var arriveeTV : TextView? = null

    private var mIsAnUpdate = false

    private var mDateTime : Long = 0

    private var mDate : TextView? = null



    private var passengerRecapLayout: View? = null

    private var paymentRecapLayout: View? = null

    private var passengerRecapTV: TextView? = null



    var selectedPaymentMethod: Int? = null


    fun loadInfosFromBooking(booking: TripList.Booking){
        // Both recaps are hidden first so values from a previously loaded booking do not linger.
        // Only the passenger recap can be shown again below.
        paymentRecapLayout?.visibility = View.GONE
        passengerRecapLayout?.visibility = View.GONE

        for (specificId in booking.getArraySpecificIds()) {

            // Blank ids are skipped and non-numeric ones are logged and ignored. If several ids
            // match, the last label shown wins.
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

        var adresseCourante = ""
        booking.number?.let { adresseCourante += it }
        booking.street?.let { adresseCourante += " $it" }
        // Zipcode and city are appended only if not already present. With street "rue de Lyon" and
        // city "Lyon", the city is not added again.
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
            // Markers are placed only in panel phase 4 and only when both coordinates exist.
            if(booking.departureLongitude != null && PANEL_CURRENT_PHASE==4){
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
                if(booking.destinationLongitude != null && PANEL_CURRENT_PHASE==4){
                    val tempO =  PlaceModel()
                    tempO.latitude = booking.destinationLatitude
                    tempO.longitude = booking.destinationLongitude
                    tempO.placeId = booking.destinationPlaceId
                    setEndMarker(tempO,false)
                }
            }
        } else {
            arriveeTV?.setText(R.string.no_destination)
        }

        newCameraCenter()

    }

    fun changeResaDate(time : Long){
        try {
            // If formatting throws, mDateTime keeps its previous value and the price is not
            // refreshed.
            mDate?.setText(Utils.timeToStrDate(time))
            mDateTime = time
            updatePaiementEnCompte(time)
            // The price is recalculated only once a destination marker exists, and then only for
            // the new time.
            mEndMarker?.let {
                showPrice(updateDirection = false,updateTime = true)
            }
        }catch (e: ParseException) {
            Utils.loge("CommandFragment","Impossible de modifier la date de la réservation : ${e.message}")
        }
    }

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


                    // A missing booking list or a failed request never blocks the order; the flow
                    // goes on to the address check.
                    if(trips != null){
                        Collections.sort(trips, Collections.reverseOrder())
                        val duplicateTrip = tripMatching(trips)
                        if(duplicateTrip==null){
                            checkTripAddress()
                        }else {
                            val duplicateTripJson = gson.toJson(duplicateTrip)
                            val intent = Intent(context, DuplicateTripDialog::class.java)
                            intent.putExtra("duplicateTrip", duplicateTripJson)
                            // On a duplicate, the flow stops here and resumes in
                            // duplicateResultLauncher.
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

        // A zero date means "as soon as possible", so the window is centred on now. With a
        // reference of 14:00, the window is 13:30 to 14:30.
        var refDate = mDateTime

        if (refDate ==0.toLong()){
            refDate = Utils.getCurrentTimestamp()
        }

        val minuteRange : Int = 30

        Utils.logw("CommandFragment","minuteRange = $minuteRange")


        val dateMax = refDate + TimeUnit.MINUTES.toMillis(minuteRange.toLong())
        val dateMin = refDate - TimeUnit.MINUTES.toMillis(minuteRange.toLong())


        var duplicateTrip : TripList.Booking? = null

        // Every match overwrites the previous one, so the last match in list order is returned.
        // After the caller's reverse sort, that is the match that sorts lowest.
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
     * Checks run in this order and stop at the first failure. Each failure resets the UI via
     * errorHappend and shows one error toast.
     */
    private fun tripPreCheck(){
        if(ConfigData.currentGroupId == 0){
            val errMsg = getString(R.string.company_recieve)
            showErrorToast(errMsg)
            errorHappend()
            return
        }
        if (ConfigData.destinationRequiered){
            if(mSearchbar?.isArriveeEmpty() == true){
                val errMsg = getString(R.string.dest_empty_error)
                showErrorToast(errMsg)
                errorHappend()
                return
            }
        }

        // Null or -1 both mean no payment method has been chosen.
        if(selectedPaymentMethod == null || selectedPaymentMethod == -1){
            val errMsg = getString(R.string.payment_method_error)

            showErrorToast(errMsg)
            errorHappend()
            return
        }

        val dateFormat = SimpleDateFormat("HH:mm", Locale.FRANCE);
        dateFormat.setTimeZone(Utils.getParisTimeZone())

        val heureFin = ConfigData.heureServiceFin
        val heureDebut = ConfigData.heureServiceDebut

        // "00:00" or a missing bound on either side turns off the service-hours check entirely.
        if ("00:00"==heureDebut || "00:00"==heureFin || heureDebut == null || heureFin == null) {
            Utils.loge("CommandFragment","Toutes les dates sont autorisées")
        }else{
            var success = false
            // The reservation time is checked, or now if no date is set, both in Paris time to
            // match the parser's zone.
            val cal = Calendar.getInstance(Utils.getParisTimeZone())

            if(mDateTime != 0.toLong()){
                cal.timeInMillis = mDateTime
            }

            val currentHour = cal.get(Calendar.HOUR_OF_DAY)
            val currentMinute = cal.get(Calendar.MINUTE)

            var heureFinDate : Date? = null
            var heureDebutDate : Date? = null
            var currentTimeDate : Date? = null

            try {
                heureDebutDate = dateFormat.parse(heureDebut)
                heureFinDate = dateFormat.parse(heureFin)
                // Hour and minute are not zero-padded here (e.g. "9:5"); parsing with HH:mm still
                // reads them as numbers.
                currentTimeDate = dateFormat.parse("$currentHour:$currentMinute")
                success = true
            }catch (e: ParseException) {}
            if(!success) Utils.loge("CommandFragment","Erreur lors de la conversion des dates de réservation autorisées")
            if(currentTimeDate ==null || heureFinDate == null || heureDebutDate ==null) Utils.loge("CommandFragment","Erreur de conversion, les date sont null")
            else {
                // A start before the end is a same-day window. With 08:00–20:00, anything before
                // 08:00 or after 20:00 is refused.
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

        if(mStartMarker == null) {
            errorHappend()
            val errMsg = getString(R.string.error_try_later)
            showErrorToast(errMsg)
            return
        }

        // Payment method 94 is refused when updating an existing booking.
        if(mIsAnUpdate && selectedPaymentMethod == 94) {
            errorHappend()
            val errMsg = getString(R.string.error_update_cb_booking)
            showErrorToast(errMsg)
            return
        }

        tripCheck()
    }

    private fun tripCheck(){
        setCheckingUi()
        // Updates skip the duplicate search and go straight to the address check.
        if(!mIsAnUpdate){
            requestDuplicateTripsCheck()
        } else{
            checkTripAddress()
        }
    }

    fun checkTripAddress(){
        TripPreCheck(this,mSearchbar?.getStartPlace(),mSearchbar?.getEndPlace())
    }

    fun showErrorToast(desc : String){
        val activity = activity ?: return
        val toast = ToastErrorDialog( desc,activity)
        toast.show()
    }

    fun errorHappend(){
        goneProgressBar()
        showOrderLayout(null)
        mSlidingLayout?.setTouchEnabled(true)
        // This clears the trip in progress and stores the reset state, so a restart does not
        // resume a failed order.
        BaseActivity.mPreferences.edit().putString("current_trip","").apply()
        mOrderingState = 0
        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
        PANEL_CURRENT_PHASE = 1
    }

    companion object {
        /**
         * This lives in the companion, so every instance of the fragment shares the same phase.
         */
        private var PANEL_CURRENT_PHASE : Int = 0
    }

}
