/*
 * Shows a booking that duplicates another as a dialog-style activity and asks the user whether to
 * send it anyway. The booking arrives as JSON in the "duplicateTrip" extra and is decoded with
 * Gson, and initLayout then fills the header, address, state, driver, specifics and comment views
 * from it. The activity ends only through finish(). It returns RESULT_OK from the send button, and
 * RESULT_CANCELED from the cancel button or when no booking could be decoded, each time with an
 * empty Intent.
 */
package fr.calnofen.allexi.main.dialog

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.DialogDuplicateTripErrorBinding
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.utils.Utils

class DuplicateTripDialog : AppCompatActivity() {

    /**
     * Inflated in onCreate before initLayout runs, so every view access in initLayout relies on
     * onCreate having set it first.
     */
    private lateinit var binding: DialogDuplicateTripErrorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
            // The transitions are set before super.onCreate. From API 34 the open and close
            // animations are registered separately, and older versions use the deprecated
            // pending-transition call with the same fade pair.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(
                    OVERRIDE_TRANSITION_OPEN,
                    R.anim.fade_in,
                    R.anim.fade_out
                )
                overrideActivityTransition(
                    OVERRIDE_TRANSITION_CLOSE,
                    R.anim.fade_in,
                    R.anim.fade_out
                )
            } else {
                @Suppress("DEPRECATION")
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

        super.onCreate(savedInstanceState)
        //on lock l'orientation de base.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        binding = DialogDuplicateTripErrorBinding.inflate(layoutInflater)

        setContentView(binding.root)
        // Gson returns null for a null string, so a missing extra reaches the run branch below.
        // Malformed JSON instead throws from fromJson and is not caught here.
        val trip = Gson().fromJson(intent.getStringExtra("duplicateTrip"), TripList.Booking::class.java)
        trip?.let {
            initLayout(it)
        } ?: run {
            // Closes without showing anything, and the caller sees a cancellation just as if the
            // user had pressed cancel.
            setResult(RESULT_CANCELED, Intent())
            finish()
        }
    }

    private fun initLayout(trip: TripList.Booking) {
        // The booking datetime wins over the call datetime, and if both are null the literal
        // French placeholder is shown.
        val dateStrFormatted = if(trip.bookingDatetime != null) {
            Utils.strDateToRealStrDate(trip.bookingDatetime)

        } else {
            if (trip.callDatetime != null) {
                Utils.strDateToRealStrDate(trip.callDatetime)
            } else {
                "Date indisponible"
            }
        }

        // The address is built piece by piece. For example, number 12, street "Rue X", zipcode
        // "75001" and city "Paris" give "12 Rue X, 75001 Paris". A zipcode or city already
        // contained in the text built so far is not appended again.
        var tripFrom = ""
        if(trip.number != null) {
            tripFrom += "${trip.number} "
        }

        trip.street?. let {
            tripFrom += it
        }

        trip.zipcode?.let {
            if(!tripFrom.contains(it)) {
                tripFrom += ", $it"
            }
        }

        trip.city?.let {
            if(!tripFrom.contains(it)) {
                tripFrom += " $it"
            }
        }

        binding.detailFrom.text = tripFrom


        // Dark by default. Only states 8 and 9 switch it to white, and it is applied to the state
        // and reference texts after the when.
        var tripTxtColor = ContextCompat.getColor(applicationContext, R.color.dark_text)
        var tripBgColor: Int

        binding.detailReference.text = trip.axygestId
        binding.detailDate.text = dateStrFormatted

        binding.detailTo.text = trip.destination ?: getString(R.string.no_destination)

        var tripState: String
        // Statuses 0 to 2 share the state_1 header colour and the trip_str format. Statuses 6 to 8
        // use taxi_str_3, 9 uses client_str, and null shows the unavailable text unformatted. Any
        // other value, such as 3 or 4, matches no branch, so the state text and header colour stay
        // as the layout defines them.
        when(trip.bookingStatus) {
            0 -> {
                tripState = resources.getString(R.string.state_0)
                tripBgColor = ContextCompat.getColor(applicationContext, R.color.state_1)
                binding.detailState.text = getString(R.string.trip_str, tripState)
                binding.detailHeader.setBackgroundColor(tripBgColor)
            }

            1 -> {
                tripState = resources.getString(R.string.state_1)
                tripBgColor = ContextCompat.getColor(applicationContext, R.color.state_1)
                binding.detailState.text = getString(R.string.trip_str, tripState)
                binding.detailHeader.setBackgroundColor(tripBgColor)
            }

            2 -> {
                tripState = resources.getString(R.string.state_2)
                tripBgColor = ContextCompat.getColor(applicationContext, R.color.state_1)
                binding.detailState.text = getString(R.string.trip_str, tripState)
                binding.detailHeader.setBackgroundColor(tripBgColor)
            }

            5 -> {
                tripState = resources.getString(R.string.state_5)
                tripBgColor = ContextCompat.getColor(applicationContext, R.color.state_5)
                binding.detailState.text = getString(R.string.trip_str, tripState)
                binding.detailHeader.setBackgroundColor(tripBgColor)
            }

            6 -> {
                tripState = resources.getString(R.string.state_6)
                tripBgColor = ContextCompat.getColor(applicationContext, R.color.state_6)
                binding.detailState.text = getString(R.string.taxi_str_3, tripState)
                binding.detailHeader.setBackgroundColor(tripBgColor)
            }

            7 -> {
                tripState = resources.getString(R.string.state_7)
                tripBgColor = ContextCompat.getColor(applicationContext, R.color.state_7)
                binding.detailState.text = getString(R.string.taxi_str_3, tripState)
                binding.detailHeader.setBackgroundColor(tripBgColor)
            }

            8 -> {
                tripTxtColor = ContextCompat.getColor(applicationContext, R.color.white)
                tripState = resources.getString(R.string.state_8)
                tripBgColor = ContextCompat.getColor(applicationContext, R.color.state_8)
                binding.detailState.text = getString(R.string.taxi_str_3, tripState)
                binding.detailHeader.setBackgroundColor(tripBgColor)
            }

            9 -> {
                tripTxtColor = ContextCompat.getColor(applicationContext, R.color.white)
                tripState = resources.getString(R.string.state_9)
                tripBgColor = ContextCompat.getColor(applicationContext, R.color.state_9)
                binding.detailState.text = getString(R.string.client_str, tripState)

                binding.detailHeader.setBackgroundColor(tripBgColor)
            }
                    null -> {
                tripBgColor = ContextCompat.getColor(applicationContext, R.color.state_1)
                tripState = getString(R.string.trip_str_unavailable)
                binding.detailState.text = tripState
                binding.detailHeader.setBackgroundColor(tripBgColor)
            }
        }
        binding.detailState.setTextColor(tripTxtColor)
        binding.detailReference.setTextColor(tripTxtColor)

        // The literal string "null" is treated like a missing driver code, and the taxi line is
        // hidden.
        if(trip.driverCode != null && trip.driverCode != "" && trip.driverCode != "null") {
            binding.taxi.text = getString(R.string.handled, trip.driverCode)
        } else {
            binding.taxi.visibility = View.GONE
        }

        // Luggage and price are never shown in this dialog, whatever the booking holds.
        binding.luggages.visibility = View.GONE
        binding.price.visibility= View.GONE


        //spé
        val constraints = StringBuilder()
        var nbPersonneSpe: Spe.Value? = null
        var typeVehicleSpe: Spe.Value? = null
        var paymentMethodSpe: Spe.Value? = null

        // Each non-empty id is looked up in all four categories, so one id could fill several of
        // them. Passenger, vehicle and payment keep the last match found, while "other" matches
        // pile up as "label, ". A non-numeric id throws at toInt, and the exception is logged.
        // Since the first lookup already fails, that id is skipped entirely.
        for (arraySpecificId in trip.arraySpecificIds) {
            if(arraySpecificId != "") {
                try {
                    ConfigData.getPassengerSpeFromId(arraySpecificId.toInt())?.let {
                        nbPersonneSpe = it
                    }

                    ConfigData.getVehicleSpeFromId(arraySpecificId.toInt())?.let {
                        typeVehicleSpe = it
                    }

                    ConfigData.getPaymentSpeFromId(arraySpecificId.toInt())?.let {
                        paymentMethodSpe = it
                    }

                    ConfigData.getAutreSpeFromId(arraySpecificId.toInt())?.let {
                        constraints.append("${it.label}, ")
                    }
                } catch (e: java.lang.Exception) {
                    Utils.loge("TripDoneAdapter", "Impossible de caster l'id de la spécificité en int")
                }

            }
        }
        // The double-bang is needed because the vars are captured in lambdas above, so smart casts
        // do not apply. The same holds for the vehicle and payment blocks.
        if(nbPersonneSpe != null) {
            binding.passengers.visibility = View.VISIBLE
            binding.passengers.text = nbPersonneSpe!!.label
        } else {
            binding.passengers.visibility = View.GONE
            binding.passengers.text = ""
        }

        if(typeVehicleSpe != null) {
            binding.vehicleTxt.text = typeVehicleSpe!!.label

            val vehicleIcon = Utils.getVehicleIconFromId(typeVehicleSpe!!.id)
            // The image resource is replaced only when the helper returns something other than 1.
            // Otherwise the layout's own image stays.
            if(vehicleIcon != 1) {
                binding.vehicleImg.setImageResource(vehicleIcon)
            }
            binding.vehicleLayout.visibility = View.VISIBLE
        } else {
            binding.vehicleLayout.visibility = View.GONE
        }

        if(paymentMethodSpe != null) {
            binding.paymentMethodGroup.visibility = View.VISIBLE
            binding.paymentMethod.text = paymentMethodSpe!!.label

            // A return of -1 leaves the layout's default payment image in place.
            val paymentIcon = Utils.getImgPaymentFromPaymentMethod(paymentMethodSpe!!.id)
            if(paymentIcon != -1) {
                binding.paymentMethodImg.setImageResource(paymentIcon)
            }
        } else {
            binding.paymentMethodGroup.visibility = View.GONE
        }

        if(constraints.isNotEmpty()) {
            // This strips the trailing ", " left by the loop. For example, "Wheelchair, Pet, "
            // becomes "Wheelchair, Pet". The length check only matters if the builder is shorter
            // than the separator.
            binding.constraints.text = if (constraints.length >= 2)
                constraints.substring(0, constraints.length - 2)
            else
                constraints
            binding.constraints.visibility = View.VISIBLE
        } else {
            binding.constraints.visibility = View.GONE
        }

        // A blank message hides the comment, and its text is cleared as well as its visibility.
        if(!trip.message.isNullOrBlank()) {
            binding.comment.visibility = View.VISIBLE
            binding.comment.text = trip.message
        } else {
            binding.comment.visibility = View.GONE
            binding.comment.text = ""
        }

        // Sending only reports RESULT_OK. Whatever sending means happens in the calling activity's
        // result handling.
        binding.buttonSend.setOnClickListener {
            setResult(RESULT_OK, Intent())
            finish()
        }

        // Cancel reports the same result as a booking that failed to decode, so the caller cannot
        // tell the two apart.
        binding.buttonCancel.setOnClickListener {
            setResult(RESULT_CANCELED, Intent())
            finish()
        }
    }
}
