/*
 * Carries a price-estimate query; construction fills a missing subscriber code from stored
 * preferences, and toJsonRequest then turns every property into JSON.
 */
package fr.calnofen.allexi.model

import com.google.gson.Gson
import fr.calnofen.allexi.main.BaseActivity
import org.json.JSONObject

class EstimatePriceRequest (
    var pickupLatitude:         Double?,
    var pickupLongitude:        Double?,
    var pickupPlaceId:          String?,
    var destinationLatitude:    Double?,
    var destinationLongitude:   Double?,
    var destinationPlaceId:     String?,
    var departureDate:           String?,
    var subscriberCode:         String?  = null
) {
    init {
            // Without a given subscriber code, the one stored at login is sent
            subscriberCode = subscriberCode ?: BaseActivity.mPreferences.getString("subscriber_code", null)
    }


    fun toJsonRequest(): JSONObject {
        // Gson skips null properties by default, so unset fields leave out their keys.
        return JSONObject(Gson().toJson(this))
    }
}
