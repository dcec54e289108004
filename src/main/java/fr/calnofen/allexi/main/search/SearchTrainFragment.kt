/*
 * Lists train stations near the device in a RecyclerView. It fetches them with
 * GisRequest.nearbySearch only when needed and otherwise shows the last results cached as JSON in
 * BaseActivity.mPreferences. On every resume, requestTrain reads the last known location, and
 * needReloadTrain chooses between a fresh search run by the RequestTrain task and
 * updateListWithSave, which fills an empty list from the cache. A finished search goes to
 * updateList, which replaces the adapter contents and caches non-empty results, while RequestTrain
 * itself saves the position it searched from. RequestTrain reaches the fragment only through the
 * companion's instance, the one getInstance creates.
 */
package fr.calnofen.allexi.main.search

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentSearchTabBinding
import fr.calnofen.allexi.adapter.SearchTrainAdapter
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.GisRequest
import fr.calnofen.allexi.utils.CoroutinesAsyncTask
import fr.calnofen.allexi.utils.getDouble
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.putDouble
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

class SearchTrainFragment : Fragment() {

    private var _binding: FragmentSearchTabBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private var mAdapter: SearchTrainAdapter? = null
    /**
     * Built on first access, from Variables.BASE_ACTIVITY rather than this fragment's activity.
     */
    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(Variables.BASE_ACTIVITY)
    }
    /**
     * Limits the permission check to one per fragment object. After the first check, requestTrain
     * goes straight to the location request, whatever the check found.
     */
    private var permissionChecked = false

    /**
     * Exposes the adapter under its base RecyclerView type only.
     */
    val adapter: RecyclerView.Adapter<*>?
        get() = mAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentSearchTabBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.nothingTitle.text = getString(R.string.no_train_station_found)
        binding.nothingIcon.setImageResource(R.drawable.ic_directions_train_82dp)
        binding.nothingDesc.text = getString(R.string.train_station_desc)
        binding.title.text = getString(R.string.train_station_title)

        val mManager = LinearLayoutManager(Variables.BASE_ACTIVITY)
        mManager.orientation = LinearLayoutManager.VERTICAL
        binding.recyclerViewSearch.layoutManager = mManager

        mAdapter = SearchTrainAdapter(CommandFragment.getInstance(), this)
        binding.recyclerViewSearch.adapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        requestTrain(true)
    }

    private fun needReloadTrain(location: Location?): Boolean {
        // Both coordinates default to 0.0 when no search position has been saved yet.
        val lastLat = BaseActivity.mPreferences
            .getDouble(Variables.PLACES.TRAIN.LAST_POS_LAT, 0.0)
        val lastLng = BaseActivity.mPreferences
            .getDouble(Variables.PLACES.TRAIN.LAST_POS_LNG, 0.0)
        // With no current position, nothing can be compared, so the cached list is kept.
        if (location == null) {
            Utils.loge(TAG, "needReloadTrain : location = null, liste non rechargée")
            return false
        }
        val currentLat = location.latitude
        val currentLng = location.longitude
        Utils.logd(
            TAG,
            "needReloadTrain : lastLat = " + lastLat + " - lastLng = " + lastLng + " || currentLat = " + currentLat + " - currentLng = " + currentLng
        )
        val savedPlaces: Collection<PlaceModel>? = getSavedPlaces()
        // Reloads when there is no saved position (either coordinate is 0.0), when the device has
        // moved at least DISTANCE_TO_RELOAD km from it, or when the cache holds no stations. On a
        // first launch, lastLat is 0.0, so the result is true before any distance is computed.
        // With a saved position and a non-empty cache, only the distance can force a reload.
        val result = (lastLat == 0.0 || lastLng == 0.0
                || MapUtils.getDistanceFromLatLonInKm(
            lastLat,
            lastLng,
            currentLat,
            currentLng
        ) >= Variables.PLACES.TRAIN.DISTANCE_TO_RELOAD
                || savedPlaces == null || savedPlaces.isEmpty())
        Utils.logw(TAG, "needReloadTrain : $result")
        return result
    }

    /**
     * A true checkPermission matters only on the first call. If permission is missing then, the
     * method returns without reading the location or touching the list.
     */
    fun requestTrain(checkPermission: Boolean) {
        if (checkPermission && !permissionChecked) {
            permissionChecked = true
            if (!Utils.hasLocationPermission(Variables.BASE_ACTIVITY)) {
                return
            }
        }
        // A null location falls back to the saved list instead of searching.
        fusedLocationClient.lastLocation.addOnSuccessListener { location : Location? ->
            if (location == null) {
                Utils.logw(TAG, "location = null")
                updateListWithSave()
                return@addOnSuccessListener
            }

            if (needReloadTrain(location)) {
                RequestTrain().execute(location)
            } else {
                updateListWithSave()
            }
        }
    }

    /**
     * Serialises the whole list with Gson and overwrites the previous cache under
     * LAST_SEARCH_RESULTS. apply writes to disk asynchronously.
     */
    private fun savePlaces(places: ArrayList<PlaceModel>) {
        val jsonStr = Gson()
            .toJson(places)
        Utils.logw(TAG, "Sauvegarde des résultats de recherche gares")
        BaseActivity.mPreferences
            .edit()
            .putString(Variables.PLACES.TRAIN.LAST_SEARCH_RESULTS, jsonStr)
            .apply()
    }

    private fun getSavedPlaces(): ArrayList<PlaceModel>? {
        val jsonStr = BaseActivity.mPreferences
            .getString(Variables.PLACES.TRAIN.LAST_SEARCH_RESULTS, null)
        // The TypeToken keeps the PlaceModel element type, which a plain class literal would lose
        // to erasure.
        val type = object : TypeToken<ArrayList<PlaceModel?>?>() {}.type
        // When nothing is cached, jsonStr is null and Gson returns null, which callers treat like
        // an empty list.
        val r = Gson().fromJson<ArrayList<PlaceModel>>(jsonStr, type)
        Utils.logd(TAG, "getSavedPlaces - Liste des gares sauvegardés : $r")
        return r
    }

    /**
     * This touches binding, so it does nothing outside onCreateView to onDestroyView.
     */
    fun updateList(places: ArrayList<PlaceModel>?) {
        Utils.logd(TAG, "updateList - new places : $places")
        // Results that arrive after the view is destroyed are dropped, including the cache write
        // below.
        val binding = _binding ?: return
        mAdapter?.clearData()
        binding.progressRecycler.visibility = View.GONE
        // A null or empty result shows the empty panel and leaves the previous cache untouched, so
        // a search that found nothing does not erase the saved stations.
        if (places == null || places.isEmpty()) {
            binding.nothingLayout.visibility = View.VISIBLE
        } else {
            binding.nothingLayout.visibility = View.INVISIBLE
            mAdapter?.addItems(places)
            savePlaces(places)
        }
    }

    private fun updateListWithSave() {
        val binding = _binding ?: return
        // Si l'affichage est vide malgré tout, on récup depuis la sauvegarde
        if (mAdapter != null && mAdapter!!.itemCount == 0) {
            Utils.logw(TAG, "updateListWithSave() : Affichage vide, les gares sont chargé depuis la sauvegarde")
            val savedPlaces = getSavedPlaces()
            mAdapter?.clearData()
            binding.progressRecycler.visibility = View.GONE
            if (savedPlaces == null || savedPlaces.isEmpty()) {
                binding.nothingLayout.visibility = View.VISIBLE
            } else {
                binding.nothingLayout.visibility = View.INVISIBLE
                mAdapter?.addItems(savedPlaces)
            }
        } else {
            Utils.logw(TAG, "updateListWithSave() : L'affichage n'est pas vide, aucune action")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Runs the station search in the background. onPreExecute and onPostExecute reach views
     * through the companion's instance and do nothing while it or its binding is null.
     */
    class RequestTrain : CoroutinesAsyncTask<Location?, Void?, ArrayList<PlaceModel>?>("RequestTrain") {
        override fun onPreExecute() {
            // Hides the empty panel and shows the progress indicator before the search starts.
            instance?._binding?.nothingLayout?.visibility = View.INVISIBLE
            instance?._binding?.progressRecycler?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Location?): ArrayList<PlaceModel>? {
            val loc = params[0]
            var result: ArrayList<PlaceModel>? = null
            // Without a location no search runs, so the task returns null and updateList shows the
            // empty panel.
            if (loc != null) {
                // The radius and place type come from Variables, and the keyword from the current
                // company config. The position is stored after the search whatever it returned, so
                // a later needReloadTrain measures distance from here, though an empty cache still
                // forces a reload.
                result = GisRequest.nearbySearch(
                    loc.latitude, loc.longitude, Variables.PLACES.TRAIN.RADIUS,
                    Variables.PLACES.TRAIN.TYPE, ConfigData.getCurrentCompanyConfig().settings.keywordTrainStation
                )
                // Sauvegarde de la position
                BaseActivity.mPreferences.edit()
                    .putDouble(Variables.PLACES.TRAIN.LAST_POS_LAT, loc.latitude)
                    .putDouble(Variables.PLACES.TRAIN.LAST_POS_LNG, loc.longitude)
                    .apply()
            } else {
                Utils.logw(TAG, "La recherche de gares est annulée, aucune localisation trouvée")
            }

            return result
        }

        override fun onPostExecute(result: ArrayList<PlaceModel>?) {
            // updateList ignores the result if the fragment's view is gone.
            instance?.updateList(result)
        }
    }

    companion object {
        private const val TAG = "SearchTrainFragment"

        private var instance: SearchTrainFragment? = null
        /**
         * Lazily creates the single shared fragment that RequestTrain reports to.
         */
        fun getInstance(): SearchTrainFragment {
            if (instance == null)
                instance = SearchTrainFragment()
            return instance!!
        }
    }
}
