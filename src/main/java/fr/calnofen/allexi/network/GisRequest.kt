/*
 * Searches for points of interest around a coordinate through the hub nearby-search endpoint, once
 * an access token is available. nearbySearch returns null only when no token can be obtained.
 * Otherwise it returns a list holding just the places whose PlaceModel.isPOI() is true. A failed
 * request or an unreadable body gives an empty or partial list. The optional type and keyword
 * filters are sent only when usable.
 */
package fr.calnofen.allexi.network

import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import java.util.ArrayList
import java.util.Locale

import org.json.JSONObject

object GisRequest {
  const val TAG = "GisRequest"

  /**
   * Recherche de POIs par places (Points d'intérêt)
   */
  fun nearbySearch(lat: Double, lng: Double, radius: Int, type: String?, keyword: String?): ArrayList<PlaceModel>? {
    // Refresh accessToken
    var hasAccessToken: Boolean = TokenRequest.accessTokenIsValid()

    // Same token order as ConfigRequest.getAvailable: the valid current token, then
    // accesToken(true), then accesToken().
    if (!hasAccessToken) {
      hasAccessToken = TokenRequest.accesToken(true)
      if (!hasAccessToken) {
        hasAccessToken = TokenRequest.accesToken()
      }
    }

    if (hasAccessToken) {
      Utils.logw(TAG, "nearbySearch")
      // Build request
      val anRequest = Network.Builder.getHub(URL.GIS.endpoint + URL.NEARBY_SEARCH.endpoint)
        .addHeaders("Authorization", "Bearer ".plus(Variables.TOKEN.TOKEN?.access_token.toString()))
        .addHeaders("Domain-Id", "YOUR_DOMAIN_ID")
        .addQueryParameter(Variables.PLACES.NEARBY_SEARCH.LOCATION, "$lat,$lng")
        .addQueryParameter(Variables.PLACES.NEARBY_SEARCH.RADIUS, radius.toString())
        .addQueryParameter(Variables.PLACES.NEARBY_SEARCH.LANGUAGE, Locale.getDefault().language)
        .setTag(UrlTag.NEARBY_SEARCH)

      // The builder is kept unbuilt so these optional parameters can still be added before build()
      // below.
      if (type != null) {
        anRequest.addQueryParameter(Variables.PLACES.NEARBY_SEARCH.TYPE, type)
      }
      // On ne place la clef "keyword" que seulement si elle a été remplis correctement
      if (keyword != null && keyword.isNotBlank()) {
        anRequest.addQueryParameter(Variables.PLACES.NEARBY_SEARCH.KEYWORD, keyword)
      }

      val list = ArrayList<PlaceModel>()
      // Execute request
      val response = anRequest.build().executeForJSONObject()
      if(response.isSuccess){
        try {
          // Parser le JSON
          val jsonArray = (response.result as JSONObject).getJSONArray("results")
          Utils.logd(TAG, "Résultat de la recherche = ${jsonArray}")

          // List des place
          for (i in 0 until jsonArray.length()) {
            val place = PlaceModel(jsonArray.getJSONObject(i))
            Utils.logd(TAG, "Place = $place")
            if (place.isPOI()){
              list.add(place)
            }
          }
        } catch (e: Exception) {
          Utils.loge(TAG, "Impossible de parser le json : ${e.message}")
        }
      } else {
        Utils.logw(TAG, "Impossible de récupérer les résultats du Nearby Search : ${response.error.message}")
      }
      // An empty list is returned on request or parse failure as well, so callers cannot tell an
      // error from no results; null means only that no token was obtained.
      return list
    } else {
      Utils.loge(TAG, "Impossible de récupérer le token")
      return null
    }
  }
}
