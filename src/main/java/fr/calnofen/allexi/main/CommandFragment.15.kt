package fr.calnofen.allexi.main

import android.os.ResultReceiver
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.components.geocoder.GeocoderBridge
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.EstimatePriceRequest
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.TokenRequest
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Utils.convertDpToPixel
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Utils.sessionToken
import fr.calnofen.allexi.utils.Variables
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONException

/**
 * Booking screen fragment that keeps a start and an end marker on the map, resolves place ids into
 * PlaceModel values, saves favorites and requests price estimates for the current trip.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    private var mMap: GoogleMap? = null
    private var mLibelle: TextView? = null
    private var foundTxt: TextView? = null
    private var mToolbarTitle: TextView? = null
    internal var mStartMarker: Marker? = null
    internal var mEndMarker: Marker? = null
    private var mDateTime: Long = 0
    private var mTaxiFound: Boolean = false
    internal var priceId: String? = null

    private fun setStartMarker(placeModel: PlaceModel?, draggable: Boolean = false) {
        if (placeModel == null)
            return
        val placeId: String? = placeModel.placeId
        loge("CommandFragment", "setStartMarker | PlaceId = $placeId")
        // set marker start
        val markerOptions = MarkerOptions().position(placeModel.latLng)
        markerOptions.draggable(draggable)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_green))
        // start marker
        if (mStartMarker != null)
            mStartMarker!!.remove()
        mStartMarker = null
        markerOptions.title(requireContext().getString(R.string.start))
        mStartMarker = if (mMap != null) mMap!!.addMarker(markerOptions) else null
        if (placeId != null)
            // The place id travels on the marker tag and is read back when the price is estimated.
            mStartMarker?.tag = placeId

    }

    private fun setEndMarker(placeModel: PlaceModel?, draggable: Boolean = false) {
        if (placeModel == null)
            return
        val placeId: String? = placeModel.placeId
        loge("CommandFragment", "setEndMarker | PlaceId = $placeId")
        val markerOptions = MarkerOptions().position(placeModel.latLng)
        markerOptions.draggable(draggable)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_red))
        // end marker
        if (mEndMarker != null)
            mEndMarker!!.remove()
        mEndMarker = null
        markerOptions.title(requireContext().getString(R.string.dest))
        mEndMarker = if (mMap != null) mMap!!.addMarker(markerOptions) else null
        if (placeId != null)
            mEndMarker?.tag = placeId

        // the end marker is only visible in panel phases 1 and 2
        if (mEndMarker != null)
            // Alpha 0 hides the marker without removing it, so its position and tag stay readable
            // by showPrice.
            mEndMarker!!.alpha = if (PANEL_CURRENT_PHASE == 1 || PANEL_CURRENT_PHASE == 2) 1f else 0f

    }


    fun setSearchBarFromPlaceId(placeId: String?, isFrom: Boolean) {
        if (placeId == null)
            return
        val placeFields =
            listOf(Place.Field.ID, Place.Field.NAME, Place.Field.TYPES, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS)

        loge("CommandFragment", "[PLACE] setSearchBarFromPlaceId | placeId = $placeId")
        val request: FetchPlaceRequest = FetchPlaceRequest
            .builder(placeId, placeFields)
            .setSessionToken(sessionToken)
            .build()

        // With no placesClient nothing is fetched and sessionToken is left as it is.
        placesClient?.fetchPlace(request)
            ?.addOnSuccessListener { response: FetchPlaceResponse ->
                try {
                    val mPlace = response.place
                    logd(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | fetchPlace result : $mPlace"
                    )
                    // These early returns still pass through finally, so the session token is
                    // cleared even when the place lacks coordinates or types.
                    val placeLatLng: LatLng = mPlace.latLng ?: return@addOnSuccessListener
                    // check si POI
                    val placeTypes = (mPlace.placeTypes ?: return@addOnSuccessListener)
                    val placeModel = PlaceModel()

                    // Only points of interest carry a name; plain addresses rely on the street
                    // fields.
                    if (placeTypes.contains("point_of_interest")) {
                        logd("CommandFragment", "[PLACE] setSearchBarFromPlaceId | is POI")
                        placeModel.name = mPlace.name
                        placeModel.isPOI = true
                    }

                    placeModel.placeId = mPlace.id
                    placeModel.latitude = placeLatLng.latitude
                    placeModel.longitude = placeLatLng.longitude

                    val addressComponents = mPlace.addressComponents

                    if (addressComponents != null) {
                        val addressComponentGoogle = PlaceUtils.getAddressComponents(addressComponents.asList())
                        placeModel.street =  addressComponentGoogle.street.value
                        placeModel.number = addressComponentGoogle.streetNumber
                        placeModel.city =  addressComponentGoogle.city.value
                        placeModel.zipCode = addressComponentGoogle.postalCode
                        placeModel.countryName = addressComponentGoogle.country
                        logd("CommandFragment", "[PLACE] setSearchBarFromPlaceId | placeModel = $placeModel")
                        setPlace(placeModel, isFrom)
                    }else {
                        val context = requireContext()
                        // Call the GeoCoder API to get address from the geopoint
                        GeocoderBridge.INSTANCE.getFromLocation(context, searchAddressResultReceiver, placeModel, isFrom)
                    }

                } catch (e: RuntimeException) {
                    loge(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | Une erreur est survenue lors de la récupération de l'adresse : ${e.message}"
                    )
                } finally {
                    // A fetchPlace call ends the Places autocomplete session, so the token is
                    // dropped and the next search starts a new one.
                    sessionToken = null
                    loge(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | Fin de la session, sessionToken mis à null"
                    )
                }
            }
            ?.addOnFailureListener { exception: Exception ->
                if (exception is ApiException) {
                    val apiException = exception
                    val statusCode = apiException.statusCode
                    loge(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | Place not found: " + exception.message + " - Status code = " + statusCode
                    )
                    // The snackbar needs the activity's content view; if that lookup throws, a
                    // toast is shown instead.
                    try
                    {
                        val view: View = requireActivity().findViewById(android.R.id.content)
                        val snackBar = SnackBar(view)
                        snackBar.show(
                            getString(R.string.error_req),
                            0
                        )
                    }catch (
                            ex : Exception
                    ) {
                        val toast = Toast.makeText(
                            context,
                            getString(R.string.error_req),
                            Toast.LENGTH_LONG
                        )
                        toast.show()
                    }

                    loge(
                        "CommandFragment",
                        "[PLACE] setSearchBarFromPlaceId | Fin de la session, sessionToken mis à null"
                    )
                    sessionToken = null
                }
            }
    }



    fun addFavoriteWith(placeModel: PlaceModel?) {
        Utils.logi("CommandFragment", "add favorite With placeModel : $placeModel")
        if (placeModel == null)
            return

        val placeId: String? = placeModel.placeId
        val number: String = placeModel.number.toString()
        val name: String = placeModel.givenName.toString()
        var street: String = placeModel.street.toString()
        // An empty street falls back to the place name, which is set only for points of interest.
        street = if (placeModel.street == "") placeModel.name.toString() else street
        val city: String = placeModel.city.toString()
        val zipCode: String = placeModel.zipCode.toString()
        val latitude: String = placeModel.latitude.toString()
        val longitude: String = placeModel.longitude.toString()

        // Favorites go as multipart form data with Basic auth; FunctionUtils.addFavoriteListener
        // handles the response.
        val request = Network.Builder.post(URL.FAVORITES)
            .setTag(UrlTag.FAVORITES)
            .setContentType("multipart/form-data")
            .addHeaders("Authorization", "Basic ${Network.authStr}")
            .addBodyParameter("placeId", placeId)
            .addBodyParameter("name", name)
            .addBodyParameter("number", number)
            .addBodyParameter("street", street)
            .addBodyParameter("city", city)
            .addBodyParameter("zipcode", zipCode)
            .addBodyParameter("latitude", latitude)
            .addBodyParameter("longitude", longitude)

        Network.request(request)
            .getAsJSONObject(FunctionUtils.addFavoriteListener(placeModel, this))
    }

    private var placesClient: PlacesClient? = null

    private var searchAddressResultReceiver: ResultReceiver? = null



    internal var priceProgress: ProgressBar? = null
    internal var priceContainer: View? = null
    internal var priceValueTV: TextView? = null
    internal var priceDescTV: TextView? = null
    internal var priceInfoTV: TextView? = null

    private fun showPrice(updateDirection: Boolean = false, updateTime: Boolean = false) {
        // Price estimates only run in phases 1 and 2, the same phases in which the end marker is
        // shown.
        if (PANEL_CURRENT_PHASE == 2 || PANEL_CURRENT_PHASE == 1) {
            priceProgress?.visibility =
                if (ConfigData.estimatePrice) View.VISIBLE else View.GONE
            priceContainer?.visibility = View.GONE

            // A zero mDateTime means no time was chosen, so the estimate is for now.
            val dateTime = if (mDateTime == 0L) Date().time else mDateTime

            // on réalise l'appel au service d'e calcul du prix
            val startPlaceId: String? = mStartMarker?.tag?.toString()
            val endPlaceId: String? = mEndMarker?.tag?.toString()

            logw("CommandFragment", "estimate price | start PlaceId = " + startPlaceId + " - end PlaceId = " + endPlaceId + " - time = " + dateTime)

            // Both markers are dereferenced with !!, so this branch expects start and end markers
            // to be placed already.
            val request = EstimatePriceRequest(mStartMarker!!.position.latitude,
                mStartMarker!!.position.longitude, startPlaceId, mEndMarker!!.position.latitude,
                mEndMarker!!.position.longitude, endPlaceId, Utils.getTimeISO8601(dateTime))


            // Token checks and the request run off the main thread; only the JSONException branch
            // below touches views, through runOnUiThread.
            thread {
                // An invalid token is refreshed with accesToken(true) first, then plain
                // accesToken(); only when both fail does the thread return without sending a
                // request.
                if (!TokenRequest.accessTokenIsValid()) {
                    if (!TokenRequest.accesToken(true)) {
                        if (!TokenRequest.accesToken()) {
                            loge("CommandFragment", "Impossible de récupérer le token")
                            return@thread
                        }
                    }
                }
                try {
                    val builderStartReq = Network.Builder.postHub(URL.ESTIMATE_PRICE).setTag(UrlTag.ESTIMATE_PRICE)
                        .setContentType("application/json")
                        .addHeaders(
                            "Authorization", "Bearer ${Variables.TOKEN.TOKEN?.access_token}"
                        )
                        .addHeaders(
                            "Domain-Id", "capitoletaxi"
                        )
                        .addJSONObjectBody(request.toJsonRequest())
                    Network.request(builderStartReq)
                        .getAsJSONObject(
                            FunctionUtils.priceRequestListener(
                                this,
                                updateDirection, dateTime, updateTime
                            )
                        )
                } catch (e: JSONException) {
                    // A body that cannot be built shows "unavailable" and clears priceId, so no
                    // earlier estimate id stays attached to the new trip.
                    activity?.runOnUiThread {
                        priceValueTV?.setText(R.string.unavailable)
                        priceId = null
                        priceDescTV?.visibility = View.GONE
                        priceInfoTV?.visibility = View.GONE
                        priceProgress?.visibility = View.GONE
                        priceContainer?.visibility =
                            if (ConfigData.estimatePrice) View.VISIBLE else View.GONE
                        // Posted so the panel height is recomputed after layout has applied the
                        // new visibility.
                        priceContainer?.post { refreshPanelHeight() }
                    }
                }
            }
        }
    }

    fun hidePrice() {
        priceContainer?.visibility = View.GONE
        if (PANEL_CURRENT_PHASE == 1 || PANEL_CURRENT_PHASE == 2) {
            refreshPanelHeight()
        }
    }

    /**
     * Title swap: fades out while rising to -16dp after a 150 ms delay, gets the found text, snaps
     * to +16dp, then fades in sliding to 0 over 300 ms.
     */
    private fun hideToolbarTitle() {
        mToolbarTitle!!.animate()
            .setStartDelay(150L)
            .alpha(0f)
            .y(convertDpToPixel(-16, Variables.BASE_ACTIVITY).toFloat())
            .setDuration(300L)
            .setInterpolator(BaseActivity.interpolatorOut)
            .withEndAction {
                if (mToolbarTitle != null)
                    mToolbarTitle!!.text = foundTxt?.text.toString()
                // Duration 0 makes the jump to +16dp instant, so the fade-in starts below its
                // final position.
                mToolbarTitle!!.animate().y(convertDpToPixel(16, Variables.BASE_ACTIVITY).toFloat()).duration = 0
                mToolbarTitle!!.animate()
                    .setStartDelay(0)
                    .withEndAction {
                        mToolbarTitle!!.animate().alpha(1f).y(0f).setDuration(300L)
                            .setInterpolator(BaseActivity.interpolatorIn)
                            .start()
                    }
                    .start()
            }.start()
        // mTaxiFound decides which label leaves with the title: the found text once a taxi is
        // found, otherwise the label.
        if (mTaxiFound) {
            if (foundTxt != null)
                foundTxt!!.visibility = View.GONE
            // animate() returns the view's single animator, so the y and duration set here are
            // started by the next call.
            foundTxt!!.animate().y(convertDpToPixel(-16, Variables.BASE_ACTIVITY).toFloat()).duration = 300L
            foundTxt!!.animate()
                .setInterpolator(BaseActivity.interpolatorOut)
                .start()
        } else {
            if (mLibelle != null)
                mLibelle!!.visibility = View.GONE
            mLibelle!!.animate().y(convertDpToPixel(-16, Variables.BASE_ACTIVITY).toFloat()).duration = 300L
            mLibelle!!.animate()
                .setInterpolator(BaseActivity.interpolatorOut)
                .start()
        }
    }

}
