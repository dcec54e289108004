package fr.calnofen.allexi.components.geocoder

import android.content.Context
import android.os.Build
import android.os.ResultReceiver

import fr.calnofen.allexi.model.PlaceModel

abstract class GeocoderBridge {

    // Abstract method to be implemented by subclasses
    abstract fun getFromLocation(
        context: Context,
        mReceiver: ResultReceiver?,
        placeModel: PlaceModel,
        isFrom: Boolean = false,
        mPointOnMap: Boolean = false,
        mFromContact: Boolean = false
    )

    /**
     * INSTANCE is built once, the first time the companion is accessed.
     */
    companion object {
        // Create instance based on API version
        private fun buildBridge(): GeocoderBridge {
            // The listener-based Geocoder.getFromLocation exists only from API 33. Older devices
            // use the blocking call inside a coroutine.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NewGeocoder()
            } else {
                OldGeocoder()
            }
        }

        // Provide a single point of access
        val INSTANCE: GeocoderBridge = buildBridge()
    }
}
