package fr.calnofen.allexi.main

import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.ArrayList
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException

// This file is an excerpt of the CommandFragment class. It holds the closing part of the class:
// the promo code visibility, radar taxi markers and their movement and rotation, removing and
// clearing taxis, the floating button and location helpers, the progress display, and the result
// receivers for address lookups.
// Members used here but declared in other parts of the class:
//   constructor CommandFragment()
//   fun getMSearchbar(): Searchbar?
//   fun requestRadarThread(z: Boolean = false, model: PlaceModel? = null)
//   private fun setFromPlace(placeModel: PlaceModel)
//   private fun setToPlace(placeModel: PlaceModel)
//   private fun setStartMarker(model: PlaceModel?, z: Boolean = false)
//   private fun setEndMarker(placeModel: PlaceModel?, draggable: Boolean)
//   private fun showPrice(z: Boolean, z1: Boolean = false)
//   private fun newCameraCenter(isFrom: Boolean, placeModel: PlaceModel? = null)
//   private fun getAvailable(latLng: LatLng)
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    companion object {
        private var mFragment: CommandFragment? = null

        private var UIHandler = Handler(Looper.getMainLooper())

        var IN_MAIN_APP = false
        var IS_SEARCHING_ADDRESS = false
        var IS_SEARCHING_FROM = false
        var PANEL_CURRENT_PHASE = 0

        fun runOnUI(runnable: Runnable) {
            // Always posts, so the runnable runs later even when called from the main thread.
            UIHandler.post(runnable)
        }

        /**
         * Created lazily on first call, after which every caller gets the same instance.
         */
        fun getInstance() : CommandFragment {
            if (null == mFragment) {
                mFragment = CommandFragment()
            }
            return mFragment!!
        }

        private fun changeDefaultCard(card: Card?, showToast: Boolean = true) {
            if (null == card) return
            // No request is sent for a null card or one already marked preferred.
            if (card.preferredCard == true) return // On signifie que l'utilisateur a déjà selectionné cette carte comme moyen de paiement par defaut
            val builder = Network.Builder
                .post(URL.CARDS.endpoint + "/" + card.id + URL.AKOSCB_PREFERRED.endpoint)
                .setTag(UrlTag.AKOSCB_CHANGE_DEFAULT_CARD)
                .addHeaders("Authorization", "Basic " + Network.authStr)
            Network.request(builder!!)
                .getAsOkHttpResponse(object : OkHttpResponseListener {
                    override fun onResponse(response: Response?) {
                        // A successful response produces no UI feedback.
                        if (response == null || response.isSuccessful.not()) {
                            if (showToast) {
                                val errorBody: ResponseBody? = response?.body
                                // With no error body, no toast is shown.
                                val errorBody1: ResponseBody = errorBody ?: return
                                if (errorBody1.string().isNotEmpty()) {
                                    Toast.makeText(Variables.BASE_ACTIVITY,
                                        Network.getErrorAkoscbMessage(errorBody1),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                        // Network failures show the generic technical error only when showToast is
                        // set.
                        if (showToast) Utils.showTechnicalError()
                    }
                })
        }

    }

    private lateinit var mCodePromoLayout: View

    private var mSearchbar: Searchbar? = null
    private var mFab: FloatingActionButton? = null
    private var mMap: GoogleMap? = null
    private var mEndMarker: Marker? = null

    /**
     * Gates putRadarMarkers: while false, radar results are ignored.
     */
    private var mHaveToRequestRadar = true
    /**
     * Holds one entry per taxi on the map, each owning its marker. Entries are removed by
     * deleteTaxiRadar and clearTaxisRadar.
     */
    private val mTaxis: ArrayList<Taxi> = ArrayList()

    private fun updateCodePromoVisibility() {
        mCodePromoLayout.visibility = if (ConfigData.saisieCodePromo) View.VISIBLE else View.GONE
    }

    private fun setFabVisible(fab: View?, visible: Boolean) {
        if (fab == null) return
        if (mFab == null) return
        if (visible) {
            fab.alpha = 0f
            fab.scaleX = 0f
            fab.scaleY = 0f
            if (mFab!!.alpha < 1f) {
                // Showing waits 600 ms and hiding 300 ms, and both animations last 300 ms.
                fab.animate().setStartDelay(600).alpha(1f).scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(BaseActivity.interpolatorIn).start()
            }
        } else if (fab.id == mFab!!.id && mFab!!.alpha > 0f) {
            fab.animate().setStartDelay(300).alpha(0f).scaleX(0f).scaleY(0f).setDuration(300).setInterpolator(BaseActivity.interpolatorOut).start()
        }
    }

    @Throws(JSONException::class)
    internal fun putRadarMarkers(array: JSONArray?) {
        // Both early returns leave the markers already on the map in place.
        if (!mHaveToRequestRadar) return // Activation de la position des taxis
        if (!ConfigData.currentCompanyConfig.settings.fleetPositionEnabled) {
            Utils.logw("CommandFragment", "L'affichage des taxis sur la carte est désactivé")
            return
        }

        // Collects every taxi in this response. A null or empty array leaves it empty, so the
        // cleanup below removes every marker already shown.
        val mList = ArrayList<Taxi>()
        if (null != array && array.length() > 0) {
            for (position in 0 until array.length()) {
                val current = array.getJSONObject(position)
                val latitude: Double = current.getDouble("latitude")
                val longitude: Double = current.getDouble("longitude")
                val markerOptions = MarkerOptions()
                    .position(LatLng(latitude, longitude))
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi_test_6))
                // A centred anchor makes the marker rotate around the middle of the icon.
                markerOptions.anchor(0.5f, 0.5f)
                val y = MapUtils.getRandomBearing()
                markerOptions.rotation(y)
                val toAdd = Taxi(current.getString("cabId")
                , latitude
                , longitude
                    , current.getString("companyName")
                    , System.currentTimeMillis())
                mList.add(toAdd)
                var justAdd = true
                var taxi_to_delete: Taxi? = null
                for (m_item: Taxi in mTaxis) {
                    // A match keeps the existing Taxi and its marker. The new toAdd still goes
                    // into mList, so the cleanup relies on the same == equality to keep the
                    // existing entry.
                    if (m_item == toAdd) {
                        justAdd = false
                        taxi_to_delete = m_item
                    }
                }
                if (justAdd) {
                    // With no map the marker stays null. The taxi is still tracked, but the marker
                    // check on the update path then keeps it from ever being animated.
                    toAdd.marker = mMap?.addMarker(markerOptions)
                    toAdd.startRotation = y
                    mTaxis.add(toAdd)
                } else {
                    if (taxi_to_delete?.marker != null && taxi_to_delete.latitude != null && taxi_to_delete.longitude != null) {
                        val currentTime = System.currentTimeMillis()
                        // Animation needs both latitude and longitude to have changed. A taxi
                        // moving along only one axis keeps its marker where it was, and only its
                        // timestamp is refreshed.
                        if (taxi_to_delete.latitude != latitude && taxi_to_delete.longitude != longitude) {
                            // Elapsed time runs from the previous update of this taxi, because
                            // currentTime is rewritten at the end of every match, moved or not.
                            val dur = currentTime - taxi_to_delete.currentTime
                            val durationHours = Utils.convertMillisToHours(dur)
                            val sp = MapUtils.getSpeed(MapUtils.getDistanceFromLatLonInKm(
                                taxi_to_delete.latitude!!, taxi_to_delete.longitude!!
                                , latitude, longitude), durationHours)
                            // The marker is only animated when the computed speed is above 10
                            if (!(sp <= 10)) {
                                val finalPos = Location("finalPosition")
                                finalPos.latitude = latitude
                                finalPos.longitude = longitude

                                val bearing = MapUtils.getBearing(LatLng(taxi_to_delete.latitude!!, taxi_to_delete.longitude!!)
                                    , LatLng(latitude, longitude))

                                // moveVehicle writes the interpolated position back into the taxi
                                // on every frame. The next speed and bearing are therefore
                                // measured from wherever the marker currently is.
                                moveVehicle(taxi_to_delete, finalPos)

                                // A NaN bearing leaves the marker's rotation unchanged.
                                if (!bearing.isNaN()) rotateMarker(taxi_to_delete, bearing)
                            }
                        }
                        taxi_to_delete.currentTime = currentTime
                    }
                }
            }
        }
        /* clear the non-updated markers */
        for (i in mTaxis.indices.reversed()) {
            if(!mList.contains(mTaxis[i])) {
                deleteTaxiRadar(mTaxis[i])
            }
        }
    }

    private fun moveVehicle(taxi: Taxi, finalPosition: Location, duration: Float = 30000f) {
        // Only one move animation runs per taxi. A position that arrives during the 30 s run is
        // not animated.
        if (taxi.isInMove) {
            Utils.logw("CommandFragment", "La précédente animation de mouvement n'est pas terminée")
            return
        }
        taxi.isInMove = true
        val marker = taxi.marker ?: return

        val startLat= taxi.latitude
        val startLng = taxi.longitude
        if (startLat == null && startLng == null) {
            Utils.loge("CommandFragment", "Les coordonnées sont incorrect")
            return
        }

        // The handler is on the main looper because map marker calls must run on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val interpolatorAnim = AccelerateDecelerateInterpolator()
        handler.post(object : Runnable {
            override fun run() {

                val timeElapsed = SystemClock.uptimeMillis() - start // between 0 and duration
                // With the default 30000 ms, after 15000 ms the fraction is 0.5.
                // AccelerateDecelerateInterpolator also gives 0.5 there, so the marker sits
                // halfway between start and target.
                val fraction = timeElapsed / duration // percent completed

                val interpolationMove: Float = interpolatorAnim.getInterpolation(fraction) // fade in and fade out

                val lng = interpolationMove * finalPosition.longitude + (1 - interpolationMove) * startLng!!
                val lat = interpolationMove * finalPosition.latitude + (1 - interpolationMove) * startLat!!

                taxi.latitude = lat
                taxi.longitude = lng

                marker.setPosition(LatLng(lat, lng))

                if (fraction < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16)
                } else {
                    taxi.isInMove = false
                }
            }
        })

    }

    private fun rotateMarker(taxi: Taxi, toRotation: Float) {
        // A rotation requested while another is running for the same taxi is dropped.
        if (taxi.isInRotation) {
            Utils.logw("CommandFragment", "La précédente animation de rotation n'est pas terminée")
            return
        }
        taxi.isInRotation = true
        Utils.logd("CommandFragment", "Début rotation")
        val handler = Handler(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val interpolator = LinearInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                // The rotation runs linearly over 2000 ms, re-posted every 15 ms, until t reaches
                // 1.
                val t = interpolator.getInterpolation(elapsed.toFloat() / 2000)

                // With toRotation 90 and t 0.5, x = 0.5 * 0.0025 + 0.5 * 90 = 45.00125. At t 0 the
                // marker sits at toRotation.
                val x: Float = ((t * 0.0025f) + (1 - t) * toRotation)
                taxi.marker?.rotation = x

                if (t < 1.0f) {
                    handler.postDelayed(this, 15)
                } else {
                    taxi.isInRotation = false
                }
            }
        })

    }

    private fun deleteTaxiRadar(taxi: Taxi) {
        try {
            // If remove() throws, the error is only logged and the taxi stays in mTaxis.
            taxi.marker?.let {m -> m.remove() }
            mTaxis.remove(taxi)
        } catch (e: Exception) {
            Utils.loge("CommandFragment", "Une erreur est survenue lors de la suppression du taxi " + taxi.cabId +
                    " de la compagnie " + taxi.companyName + " : " + e.message)
        }
    }

    /**
     * Removes every marker and then empties the list. Unlike deleteTaxiRadar, exceptions are not
     * caught here.
     */
    fun clearTaxisRadar() {
        for (m_item: Taxi in mTaxis) {
            m_item.marker?.let {m -> m.remove() }
        }
        mTaxis.clear()
    }

    private fun setMyLocation(enabled: Boolean) {
        // Both fine and coarse permission are required. If either is missing, the my-location
        // layer keeps its current state.
        if (ActivityCompat.checkSelfPermission(Variables.BASE_ACTIVITY,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(Variables.BASE_ACTIVITY,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (null != mMap) {
            mMap!!.isMyLocationEnabled = enabled
        }
    }

    fun setProgressVisible() {
        // IS_SEARCHING_FROM selects the departure spinner; otherwise the arrival spinner is shown.
        if (IS_SEARCHING_FROM) {
            mSearchbar?.setDepartProgressVisible()
        } else {
            mSearchbar?.setArriveeProgressVisible()
        }
    }

    inner class AddressResultReceiver(handler: Handler)
        : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            // isFrom is read before the result code so that the failure branch also knows which
            // field to reset.
            val isFrom =  resultData.getBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL")

            // Result code 0 means success. Any other code clears the matching field and hides its
            // progress.
            if (resultCode == 0) {
                // result success
                val placeModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Supports 33 (Tiramisu) and heigher
                    resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", PlaceModel::class.java)
                } else {
                    // Supports below 33 (Tiramisu)
                    @Suppress("DEPRECATION") resultData.getParcelable<Parcelable>("fr.enozis.eappli.ADDRESS_DATA_EXTRA") as? PlaceModel
                }

                val pointOnMap = resultData.getBoolean("pointOnMap")
                val fromContact = resultData.getBoolean("fromContact")

                Utils.logd("CommandFragment", "[GEOCODER] AddressResultReceiver - onReceiveResult [SUCCESS] : placeModel = $placeModel, isFrom = $isFrom, pointOnMap = $pointOnMap, fromContact = $fromContact")

                if (isFrom) {
                    mSearchbar?.setStartPlace(placeModel)
                    mSearchbar?.setDepartProgressHidden()
                } else {
                    mSearchbar?.setEndPlace(placeModel)
                    mSearchbar?.setArriveeProgressHidden()
                }

                // Markers are only redrawn for map-point selections outside phase 0. The price
                // needs an end marker to exist.
                if (pointOnMap && PANEL_CURRENT_PHASE != 0) { // Si la sélection a été faite via un point sur la carte
                    if (isFrom) {
                        setStartMarker(placeModel)
                    } else
                    {
                        setEndMarker(placeModel, true)
                    }
                    if (mEndMarker != null) showPrice(true)
                }

                if (fromContact) { // Si la sélection vient d'un contact on dirige la vue directement sur la nouvelle adresse
                    if (isFrom) {
                        newCameraCenter(true, placeModel)
                    } else {
                        newCameraCenter(false)
                    }
                } else if (PANEL_CURRENT_PHASE == 0) {
                    requestRadarThread()
                }


            } else {
                Utils.logw("CommandFragment", "[GEOCODER] AddressResultReceiver - onReceiveResult [FAILURE]")
                if (isFrom) {
                    mSearchbar?.resetStartPlace()
                    mSearchbar?.setDepartProgressHidden()
                } else {
                    mSearchbar?.resetEndPlace()
                    mSearchbar?.setArriveeProgressHidden()
                }
            }
        }
    }

    inner class SearchAddressResultReceiver(handler: Handler)
        : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            // A non-zero result is ignored here without any UI change, and a missing place stops
            // processing.
            if (resultCode == 0) {
                // result success
                val placeModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Supports 33 (Tiramisu) and heigher
                    resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", PlaceModel::class.java)
                } else {
                    // Supports below 33 (Tiramisu)
                    @Suppress("DEPRECATION") resultData.getParcelable<Parcelable>("fr.enozis.eappli.ADDRESS_DATA_EXTRA") as? PlaceModel
                } ?: return

                val isFrom =  resultData.getBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL")

                Utils.logd("CommandFragment", "[GEOCODER] SearchTrainAddressResultReceiver - onReceiveResult [SUCCESS] : placeModel = $placeModel")

                if (isFrom) {
                    setFromPlace(placeModel)
                } else {
                    setToPlace(placeModel)
                }
            }
        }
    }

    inner class UpdateTripAddressResultReceiver(handler: Handler)
        : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            if (resultCode == 0) {
                // result success
                val isFrom = resultData.getBoolean("fr.enozis.eappli.RESULT_DATA_KEY_BOOL")

                val placeModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Supports 33 (Tiramisu) and heigher
                    resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", PlaceModel::class.java)
                } else {
                    // Supports below 33 (Tiramisu)
                    @Suppress("DEPRECATION") resultData.getParcelable<Parcelable>("fr.enozis.eappli.ADDRESS_DATA_EXTRA") as? PlaceModel
                } ?: return

                Utils.logd(
                    "CommandFragment",
                    "[GEOCODER] UpdateTripAddressResultReceiver - onReceiveResult [SUCCESS] : isFrom = $isFrom\nplaceModel = $placeModel"
                )

                // A new start triggers an availability check at its coordinates. A new end
                // recomputes the price, and that end marker is not draggable, unlike on map
                // selection.
                if (isFrom) {
                    mSearchbar?.setStartPlace(placeModel)
                    setStartMarker(placeModel)
                    getAvailable(placeModel.latLng)
                } else {
                    mSearchbar?.setEndPlace(placeModel)
                    setEndMarker(placeModel, false)
                    showPrice(true)
                }

            } else {
                Utils.logw(
                    "CommandFragment",
                    "[GEOCODER] UpdateTripAddressResultReceiver - onReceiveResult [FAILURE]"
                )
            }
        }
    }

}
