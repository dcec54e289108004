/*
 * Shows the current place above a list of nearby places, and reports the place the user settles on
 * to the MorePrecisionInterface it was built with. When the view is created, a RequestPoi task
 * searches nearby places in the background and passes them to updatePlaces, then starts getPoi,
 * whose JSON rows go through updatePlaces too, so both sources fill one adapter. Picking a row
 * starts reverse geocoding, and the answer comes back through PoiDialogAddressResultReceiver,
 * which forwards it and dismisses. Any dismissal without such an answer reports onFinish(null,
 * null) instead.
 */
package fr.calnofen.allexi.main.dialog

import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener

import com.welremex.tessa.demo.R

import fr.calnofen.allexi.adapter.PlacesAroundAdapter
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.components.geocoder.GeocoderBridge
import fr.calnofen.allexi.components.geocoder.GeocodingConstants
import fr.calnofen.allexi.components.place.PlacesService
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.PoiRequest
import fr.calnofen.allexi.utils.CoroutinesAsyncTask
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException

/**
 * currentPlace is both the top row and the centre of both nearby searches; morePrecision receives
 * the outcome through onFinish.
 */
class PoiDialog(
    private val currentPlace: PlaceModel,
    private val morePrecision: MorePrecisionDialog.MorePrecisionInterface
) : DialogFragment() {

    private var mAdapter:PlacesAroundAdapter? = null
    private var mProgress:ProgressBar? = null
    private var mDescSelectPoi:TextView? = null
    private var poiDialogAddressResultReceiver:ResultReceiver? = null
    /**
     * Stays false until the receiver has forwarded a geocoded place; the dismiss listener reads it
     * to avoid a second report.
     */
    private var hasSelectedChoice = false

    companion object {
        private const val TAG = "PoiDialog"
        private const val ADDRESS_DATA_EXTRA = "fr.enozis.eappli.ADDRESS_DATA_EXTRA"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_poi, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With back and outside taps disabled, the dialog closes through the dismiss() calls in
        // this class.
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        // Runs on every dismissal, so tapping the current place, or any other close before a
        // result, gives the caller null, null.
        dialog?.setOnDismissListener{
            if (!hasSelectedChoice)
                morePrecision.onFinish(null, null)
        }

        mProgress = view.findViewById(R.id.progress)
        mDescSelectPoi = view.findViewById(R.id.desc_select_poi)
        val currentView = view.findViewById<View>(R.id.current_place)
        val mDesc = currentView.findViewById<TextView>(R.id.desc)
        val mDescMore = currentView.findViewById<TextView>(R.id.desc_more)
        val mDistance = currentView.findViewById<TextView>(R.id.distance)
        poiDialogAddressResultReceiver = PoiDialogAddressResultReceiver(Handler(Looper.getMainLooper()))
        // The current place would be measured against itself, so its distance field is hidden.
        mDistance.visibility = View.GONE
        mDesc.text = PlaceUtils.getPlaceDesc(currentPlace)
        mDescMore.text = PlaceUtils.getPlaceDescMore(currentPlace)
        currentView.setOnClickListener { dismiss() }
        val my_recycler_view = view.findViewById<RecyclerView>(R.id.places)
        my_recycler_view.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        // Rows report the picked place here; it reaches morePrecision only after geocoding
        // succeeds, through the receiver. A null pick does nothing.
        val mListener: MorePrecisionDialog.MorePrecisionInterface = object : MorePrecisionDialog.MorePrecisionInterface {
            override fun onFinish(placeModel: PlaceModel?, vatNumber: String?) {
                if (placeModel != null) {
                    // Reverse geocode the selected place to complete its address
                    GeocoderBridge.INSTANCE.getFromLocation(requireContext(), poiDialogAddressResultReceiver, placeModel)
                }
            }
        }
        mAdapter = PlacesAroundAdapter(requireContext(), mListener,R.layout.row_places_around)
        my_recycler_view.adapter = mAdapter

        val location = Location("")
        location.longitude = currentPlace.longitude
        location.latitude = currentPlace.latitude
        // The progress bar stays visible through both searches and is hidden only in getPoi's
        // callbacks.
        RequestPoi(this).execute(location)
        mAdapter?.clearData()
    }

    /**
     * Called once per source, so items from the two searches add up; null or empty input only
     * refreshes the description's visibility.
     */
    fun updatePlaces(places:ArrayList<PlaceModel>?) {
        if (places != null && places.size > 0) {
            mDescSelectPoi?.visibility = View.VISIBLE
            for (p in places) {
                // distanceBetween writes the distance in metres to index 0. If it throws, the
                // array keeps its zeros and the place shows distance 0.
                val results = FloatArray(2)
                try {
                    Location.distanceBetween(currentPlace.latitude, currentPlace.longitude, p.latitude, p.longitude, results)
                } catch (e:IllegalArgumentException) {
                    Utils.loge("PoiDialog", "Impossible de calculer la distance entre les 2 coordonnées")
                }
                // The fraction is cut off: 1234.7 m becomes 1234.
                p.distance = results[0].toInt()
            }
            mAdapter?.addItems(places)
            // Sorting runs again after each batch, so the second source's rows are merged among
            // the first ones.
            mAdapter?.sort()
        }
        // Hidden only when the adapter holds no rows at all. If the first search added 3 places
        // and the second added none, it stays visible.
        mDescSelectPoi?.visibility = if (mAdapter?.itemCount == 0) View.GONE else View.VISIBLE

    }

    /**
     * Second source of places, started only from RequestPoi.onPostExecute after the first batch is
     * shown.
     */
    private fun getPoi() {
        PoiRequest.getPoi(currentPlace, object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray?) {
                mProgress?.visibility = View.GONE
                val list = ArrayList<PlaceModel>()
                // A null body hides the progress bar but adds nothing.
                if (response == null) {
                    Utils.loge("PoiDialog", "Aucun POI à proximité")
                    return
                }
                // updatePlaces runs only after the whole loop, so one bad entry drops the whole
                // batch. getDouble throws when lat or lng is missing, while optString returns an
                // empty string.
                try {
                    for (i in 0 until response.length()) {
                        val jsonObject = response.getJSONObject(i)
                        val place = PlaceModel()
                        place.name = jsonObject.optString("name")
                        place.street = jsonObject.optString("vicinity")
                        place.city = jsonObject.optString("city")
                        place.longitude = jsonObject.getDouble("lng")
                        place.latitude = jsonObject.getDouble("lat")
                        place.isPOI = true
                        Utils.logw("PoiDialog", "Poi : $place")
                        list.add(place)
                    }
                    updatePlaces(list)
                } catch (e: JSONException) {
                    Utils.loge("PoiDialog", "POI illisible : ${e.message}")
                }
            }

            override fun onError(anError: ANError?) {
                mProgress?.visibility = View.GONE
                Utils.loge("PoiDialog", "Impossible de récupérer les POI à proximité")
            }
        })
    }

    /**
     * Holds a nullable dialog reference, so a null dialog turns both callbacks into no-ops.
     */
    class RequestPoi(private val poiDialog: PoiDialog?) : CoroutinesAsyncTask<Location, Void, ArrayList<PlaceModel>?>(TAG) {
        override fun doInBackground(vararg params: Location?): ArrayList<PlaceModel>? {
            val location = params[0]
            // A null location gives a null result, which updatePlaces treats like an empty list.
            return if (location != null) {
                PlacesService.nearbySearch(location.latitude, location.longitude, Variables.POI.RADIUS, null, null)
            } else null
        }

        override fun onPostExecute(result: ArrayList<PlaceModel>?) {
            // Order matters: the nearby-search batch is added before getPoi starts its request.
            poiDialog?.updatePlaces(result)
            poiDialog?.getPoi()
        }
    }


    inner class PoiDialogAddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData:Bundle)
        {
            // Only SUCCESS_RESULT is handled. Any other code leaves the dialog open with no result.
            if (resultCode == GeocodingConstants.SUCCESS_RESULT) {
                val placeModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    resultData.getParcelable(ADDRESS_DATA_EXTRA, PlaceModel::class.java)
                } else {
                    resultData.getParcelable<Parcelable>(ADDRESS_DATA_EXTRA) as? PlaceModel
                }
                // After the dialog was closed (the current place, or another row's result first),
                // a late result is dropped, so the caller gets exactly one onFinish.
                if (placeModel == null || dialog?.isShowing != true) return
                Utils.logd(TAG, "[GEOCODER] PoiDialogAddressResultReceiver - onReceiveResult [SUCCESS] : placeModel = $placeModel")

                morePrecision.onFinish(placeModel, null)
                // Set before dismiss() so that the dismiss listener sees the choice and does not
                // send a second, null onFinish.
                hasSelectedChoice = true
                dismiss()
            }
        }
    }
}
