/*
 * Queries the Google Places nearby-search and Directions web APIs. nearbySearch builds the URL by
 * hand and reads the whole response on the calling thread. It then turns the JSON "results" array
 * into PlaceModel objects and keeps only those typed point_of_interest. It returns null on URL or
 * I/O failure, and on malformed JSON it returns whatever was parsed before the failure. directions
 * sends its request through Network.request and hands the response to the caller's listener.
 */
package fr.calnofen.allexi.components.place

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

object PlacesService {
    /**
     * The getter re-reads the system property on every access, so setting allexi.google.url
     * redirects both calls; otherwise the public Maps API root is used.
     */
    private val PLACES_API_BASE: String get() = System.getProperty("allexi.google.url", "https://maps.googleapis.com/maps/api")
    private const val NEARBY_SEARCH = "/place/nearbysearch"
    private const val DIRECTIONS = "/directions"
    private const val OUT_JSON = "/json"
    private const val TAG = "PlacesService"

    @JvmStatic
    val googleMapsApiKey: String = MainApplication.getInstance()!!.getString(R.string.google_maps_api_key)

    fun nearbySearch(
        lat: Double,
        lng: Double,
        radius: Int,
        type: String?,
        keyword: String?
    ): ArrayList<PlaceModel>? {
        val connection: HttpURLConnection
        val jsonResults = StringBuilder()
        try {
            val apiKey = MainApplication.getInstance()?.getString(R.string.google_maps_api_key)
            // Coordinates are appended as plain Double text, e.g. lat 48.85 and lng 2.35 give
            // location=48.85,2.35; language is the device locale's language code.
            var url = PLACES_API_BASE + NEARBY_SEARCH + OUT_JSON + "?key=" + apiKey + "&location=" + lat + "," + lng + "&radius=" + radius + "&language=" + Locale.getDefault().language
            // type is added whenever it is non-null, even if blank, whereas keyword below is
            // skipped when null or blank.
            if (type != null) {
                url += "&type=" + URLEncoder.encode(type, "UTF-8")
            }
            if (!keyword.isNullOrBlank()) {
                url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8")
            }
            // The API key is masked in the log
            Utils.logd(TAG, "URL Places = " + url.replace("key=$apiKey", "key=***"))
            connection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        } catch (e: MalformedURLException) {
            Utils.loge(TAG, "Error processing Places API URL")
            return null
        } catch (e: IOException) {
            Utils.loge(TAG, "Error connecting to Places API")
            return null
        }
        // Reading inputStream is what sends the request, so an HTTP error status surfaces here as
        // an IOException.
        try {
            val reader = InputStreamReader(connection.inputStream)
            val buff = CharArray(1024)
            var read: Int
            // read returns the number of chars filled (at most 1024) or -1 at end of stream, and
            // only that many are appended.
            while (reader.read(buff).also { read = it } != -1) {
                jsonResults.append(buff, 0, read)
            }
        } catch (e: MalformedURLException) {
            Utils.loge(TAG, "Error processing Places API URL")
            return null
        } catch (e: IOException) {
            Utils.loge(TAG, "Error connecting to Places API")
            return null
        } finally {
            // Runs on success and on failure, so the connection is released even when reading
            // throws.
            connection.disconnect()
        }
        // Declared outside the try so the JSONException handler can return the places collected so
        // far, or null if parsing failed before the list existed.
        var resultList: ArrayList<PlaceModel>? = null
        try {
            // Create a JSON object hierarchy from the results
            val jsonObj = JSONObject(jsonResults.toString())
            val predsJsonArray = jsonObj.getJSONArray("results")

            Utils.logd(TAG, "Résultat de la recherche = $predsJsonArray")

            // Extract the Place descriptions from the results
            resultList = ArrayList(predsJsonArray.length())
            for (i in 0 until predsJsonArray.length()) {
                val poi = PlaceModel()
                poi.placeId = predsJsonArray.getJSONObject(i).getString("place_id")
                poi.name = predsJsonArray.getJSONObject(i).getString("name")
                poi.street = predsJsonArray.getJSONObject(i).getString("vicinity")
                // geometry and location are optional; when they are absent, the coordinates keep
                // PlaceModel's defaults.
                val location = predsJsonArray.getJSONObject(i).optJSONObject("geometry")?.optJSONObject("location")
                if (location != null) {
                    poi.latitude = location.optDouble("lat")
                    poi.longitude = location.optDouble("lng")
                }
                // types is required, and a missing array ends parsing with a JSONException; every
                // type is recorded, and the place is flagged if any type is point_of_interest.
                val jPoiTypes = predsJsonArray.getJSONObject(i).getJSONArray("types")
                for (j in 0 until jPoiTypes.length()) {
                    if (jPoiTypes.getString(j) == "point_of_interest") {
                        poi.isPOI = true
                    }
                    poi.types.add(jPoiTypes.getString(j))
                }
                // Entries without point_of_interest are dropped, so the list can be shorter than
                // the results array.
                if (poi.isPOI) {
                    resultList.add(poi)
                }
            }
            return resultList
        } catch (e: JSONException) {
            Utils.loge(TAG, "Error processing JSON results : " + e.message)
            return resultList
        }
    }

    fun directions(
        origin: LatLng,
        destination: LatLng,
        listener: OkHttpResponseAndJSONObjectRequestListener
    ) {
        // The key is read from resources on each call, and the travel mode is always driving.
        val builder = AndroidNetworking.get(PLACES_API_BASE + DIRECTIONS + OUT_JSON)
            .setTag(UrlTag.DIRECTIONS)
            .addQueryParameter("key", MainApplication.getInstance()?.getString(R.string.google_maps_api_key))
            .addQueryParameter("origin", "${origin.latitude},${origin.longitude}")
            .addQueryParameter("destination", "${destination.latitude},${destination.longitude}")
            .addQueryParameter("mode", "driving")
            .addQueryParameter("language", Locale.getDefault().language)
        Network.request(builder)
            .getAsOkHttpResponseAndJSONObject(listener)
    }
}
