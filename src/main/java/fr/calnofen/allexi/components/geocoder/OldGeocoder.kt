package fr.calnofen.allexi.components.geocoder

import android.content.Context
import android.os.Bundle
import android.os.ResultReceiver

import com.welremex.tessa.demo.R

import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OldGeocoder : GeocoderBridge() {

    companion object {
        private const val TAG = "OldGeocoder"
    }

    override fun getFromLocation(context: Context, mReceiver: ResultReceiver?, placeModel: PlaceModel, isFrom: Boolean, mPointOnMap: Boolean, mFromContact: Boolean) {
        // The call returns at once. The check and reply run on Dispatchers.Default, and the lookup
        // itself switches to IO inside the repository.
        CoroutineScope(Dispatchers.Default).launch {
            Utils.logd(TAG, "[GEOCODER] [OLD] getFromLocation() | isFrom = $isFrom, mPointOnMap = $mPointOnMap, mFromContact = $mFromContact")
            // Check if location data is valid
            if (placeModel.latitude == 0.0 || placeModel.longitude == 0.0) {
                // This applies the same zero-coordinate rule as NewGeocoder.
                returnError(mReceiver, isFrom, context.getString(R.string.invalid_lat_long_used))
                return@launch
            }

            // Try to get address from location in background. Then call the callback with the result
            val oldGeocoderRepository = OldGeocoderRepository()
            val result = oldGeocoderRepository.getFromLocation(context, placeModel.latitude, placeModel.longitude)
            // Any Result.Error, including an IOException, is reported as "no address found". The
            // repository's own message is not forwarded.
            if (result is Result.Success) {
                placeModel.saveValuesFromGeocoder(result.data)

                Utils.logd(TAG, "[GEOCODER] [OLD] getFromLocation() | Final placeModel : $placeModel")
                // Return result with isFrom flag to callback to know where the actions have to be done
                val bundle = Bundle().apply {
                    putParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", placeModel)
                    putBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL", isFrom)
                    putBoolean("pointOnMap", mPointOnMap)
                    putBoolean("fromContact", mFromContact)
                }
                mReceiver?.send(GeocodingConstants.SUCCESS_RESULT, bundle)
                // Returning here keeps the fallback error below from also being sent.
                return@launch
            }

            // If the Geocoder returned no result
            returnError(mReceiver, isFrom, context.getString(R.string.no_address_found))
        }
    }

    /**
     * This uses the same error layout as NewGeocoder.returnError: code 1 and isFrom only.
     */
    fun returnError(mReceiver: ResultReceiver?, isFrom: Boolean, error: String?) {
        Utils.loge(TAG, "[GEOCODER] [OLD] getFromLocation() | Error : $error")
        // Return error with isFrom flag to callback to know where the actions have to be done
        val bundle = Bundle().apply {
            putBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL", isFrom)
        }
        mReceiver?.send(GeocodingConstants.FAILURE_RESULT, bundle)
    }

}
