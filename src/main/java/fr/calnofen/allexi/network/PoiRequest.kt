package fr.calnofen.allexi.network

import com.androidnetworking.interfaces.JSONArrayRequestListener

import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Variables

/**
 * Points d'intérêt (immeubles, entrées...) autour d'un lieu de prise en charge
 */
object PoiRequest {

    /**
     * Le listener reçoit un tableau de {name, vicinity, city, lat, lng}.
     */
    fun getPoi(place: PlaceModel, listener: JSONArrayRequestListener) {
        Network.request(Network.Builder.get(URL.POI)
            .addQueryParameter(Variables.POI.PARAM.LATITUDE, place.latitude.toString())
            .addQueryParameter(Variables.POI.PARAM.LONGITUDE, place.longitude.toString())
            .addQueryParameter(Variables.POI.PARAM.RADIUS, Variables.POI.RADIUS.toString())
            .addQueryParameter(Variables.POI.PARAM.CODES, Variables.POI.TYPES.IMM)
            .setTag(UrlTag.POI))
            .getAsJSONArray(listener)
    }
}
