package fr.calnofen.allexi.components.geocoder

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver

import androidx.annotation.RequiresApi

import com.welremex.tessa.demo.R

import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Utils

import java.util.Locale

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class NewGeocoder : GeocoderBridge() {

    companion object {
        private const val TAG = "NewGeocoder"
    }

    /**
     * On success, code 0 is sent with the place, isFrom, pointOnMap and fromContact. On failure,
     * code 1 is sent with only isFrom. A null receiver gets nothing.
     */
    override fun getFromLocation(context: Context, mReceiver: ResultReceiver?, placeModel: PlaceModel, isFrom: Boolean, mPointOnMap: Boolean, mFromContact: Boolean) {
        Utils.logd(TAG, "[GEOCODER] [NEW] getFromLocation() | isFrom = $isFrom, mPointOnMap = $mPointOnMap, mFromContact = $mFromContact, placeModel = $placeModel")
        // Check if location data is valid
        if (placeModel.latitude == 0.0 || placeModel.longitude == 0.0) {
            // A coordinate of exactly 0.0 on either axis counts as missing, so such points never
            // reach the geocoder.
            returnError(mReceiver, isFrom, context.getString(R.string.invalid_lat_long_used))
            return
        }

        // This requests at most one address. The listener fires later, so this method returns
        // before anything is sent.
        Geocoder(context, Locale.getDefault()).getFromLocation(placeModel.latitude, placeModel.longitude, 1, object : Geocoder.GeocodeListener {
            override fun onGeocode(addresses: MutableList<Address>) {
                Utils.logd(TAG, "[GEOCODER] [NEW] getFromLocation() | getFromLocation result = $addresses")
                if (addresses.isEmpty()) {
                    // If the Geocoder returned no result
                    returnError(mReceiver, isFrom, context.getString(R.string.no_address_found))
                    return
                }
                // Set the address found to the final placeModel
                placeModel.saveValuesFromGeocoder(addresses[0])

                Utils.logd(TAG, "[GEOCODER] [NEW] getFromLocation() | Final placeModel : $placeModel")
                
                // Return result with isFrom flag to callback to know where the actions have to be done
                val bundle = Bundle().apply {
                    putParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", placeModel)
                    putBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL", isFrom)
                    putBoolean("pointOnMap", mPointOnMap)
                    putBoolean("fromContact", mFromContact)
                }
                // Bundle keys and the codes 0 and 1 match OldGeocoder, so change both classes
                // together.
                mReceiver?.send(GeocodingConstants.SUCCESS_RESULT, bundle)
            }

            override fun onError(errorMessage: String?) {
                // errorMessage may be null. It only reaches the log, because the error bundle
                // carries no message.
                super.onError(errorMessage)
                // If the Geocoder returned an error in the background
                returnError(mReceiver, isFrom, errorMessage)
            }
        })
    }


    fun returnError(mReceiver: ResultReceiver?, isFrom: Boolean, error: String?) {
        Utils.loge(TAG, "[GEOCODER] [NEW] getFromLocation() | Error : $error")
        // Return error with isFrom flag to callback to know where the actions have to be done
        val bundle = Bundle().apply {
            putBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL", isFrom)
        }
        mReceiver?.send(GeocodingConstants.FAILURE_RESULT, bundle)
    }
}
