/*
 * Lists airports near the device's last known location, saving both the results (as JSON) and the
 * position they were fetched at in preferences. On each resume, needReloadAirport chooses between
 * a background search in RequestAirport and the saved list. The task reaches the fragment through
 * the companion's single instance. Both update paths return quietly once the view is destroyed.
 */
package fr.calnofen.allexi.main.search

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentSearchTabBinding
import fr.calnofen.allexi.adapter.SearchAirportAdapter
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.GisRequest
import fr.calnofen.allexi.utils.CoroutinesAsyncTask
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.getDouble
import fr.calnofen.allexi.utils.putDouble

/**
 * Onglet aéroports de la recherche, sur le modèle de SearchTrainFragment : recherche autour de la
 * dernière position (GisRequest, type Variables.PLACES.AEROPORT), relancée seulement si l'on a
 * bougé d'au moins DISTANCE_TO_RELOAD km, sinon la dernière liste enregistrée est reprise.
 */
class SearchAirportFragment : Fragment() {

    /**
     * Set only between onCreateView and onDestroyView. The binding getter throws outside that
     * span, so late callbacks read _binding instead.
     */
    private var _binding: FragmentSearchTabBinding? = null
    private val binding get() = _binding!!
    private var mAdapter: SearchAirportAdapter? = null
    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(Variables.BASE_ACTIVITY)
    }
    private var permissionChecked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSearchTabBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.nothingTitle.text = getString(R.string.no_airport_found)
        binding.nothingIcon.setImageResource(R.drawable.ic_local_airport)
        binding.nothingDesc.text = getString(R.string.airport_desc)
        binding.title.text = getString(R.string.airport_title)
        binding.recyclerViewSearch.layoutManager = LinearLayoutManager(Variables.BASE_ACTIVITY)
        mAdapter = SearchAirportAdapter(CommandFragment.getInstance(), this)
        binding.recyclerViewSearch.adapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        requestAirport(true)
    }

    private fun needReloadAirport(location: Location): Boolean {
        // getDouble's 0.0 default means no position was ever saved, which forces a reload.
        val lastLat = BaseActivity.mPreferences.getDouble(Variables.PLACES.AEROPORT.LAST_POS_LAT, 0.0)
        val lastLng = BaseActivity.mPreferences.getDouble(Variables.PLACES.AEROPORT.LAST_POS_LNG, 0.0)
        val savedPlaces = getSavedPlaces()
        // Any one of three conditions triggers a search: no saved position, a move of at least
        // DISTANCE_TO_RELOAD km (exactly equal counts), or no saved results.
        return lastLat == 0.0 || lastLng == 0.0
                || MapUtils.getDistanceFromLatLonInKm(lastLat, lastLng, location.latitude, location.longitude) >=
                    Variables.PLACES.AEROPORT.DISTANCE_TO_RELOAD
                || savedPlaces.isNullOrEmpty()
    }

    fun requestAirport(checkPermission: Boolean) {
        // Only the first call asking for a check performs it. If permission is missing then, it
        // returns without reading location, but later calls go straight to lastLocation.
        if (checkPermission && !permissionChecked) {
            permissionChecked = true
            if (!Utils.hasLocationPermission(Variables.BASE_ACTIVITY)) return
        }
        // A null last location falls back to the saved list, as does a position too close to the
        // saved one.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location != null && needReloadAirport(location)) RequestAirport().execute(location)
            else updateListWithSave()
        }
    }

    private fun getSavedPlaces(): ArrayList<PlaceModel>? {
        val jsonStr = BaseActivity.mPreferences.getString(Variables.PLACES.AEROPORT.LAST_SEARCH_RESULTS, null)
        // The TypeToken keeps the element type through erasure so Gson builds PlaceModel objects.
        // A null jsonStr makes fromJson return null.
        val type = object : TypeToken<ArrayList<PlaceModel?>?>() {}.type
        return Gson().fromJson<ArrayList<PlaceModel>>(jsonStr, type)
    }

    /** Une liste vide ou nulle affiche le message sans écraser la dernière liste enregistrée */
    fun updateList(places: ArrayList<PlaceModel>?) {
        val binding = _binding ?: return
        // Emptied first, so an empty result also clears the previous list from the screen.
        mAdapter?.clearData()
        binding.progressRecycler.visibility = View.GONE
        if (places.isNullOrEmpty()) {
            binding.nothingLayout.visibility = View.VISIBLE
        } else {
            binding.nothingLayout.visibility = View.INVISIBLE
            mAdapter?.addItems(places)
            BaseActivity.mPreferences.edit()
                .putString(Variables.PLACES.AEROPORT.LAST_SEARCH_RESULTS, Gson().toJson(places)).apply()
        }
    }

    /** Reprend la liste enregistrée seulement quand rien n'est affiché */
    private fun updateListWithSave() {
        // Returns when items are already shown or there is no adapter (null differs from 0), so
        // saved data never replaces a fresh list.
        if (mAdapter?.itemCount != 0) return
        val binding = _binding ?: return
        val savedPlaces = getSavedPlaces()
        binding.progressRecycler.visibility = View.GONE
        if (savedPlaces.isNullOrEmpty()) {
            binding.nothingLayout.visibility = View.VISIBLE
        } else {
            binding.nothingLayout.visibility = View.INVISIBLE
            mAdapter?.addItems(savedPlaces)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    class RequestAirport : CoroutinesAsyncTask<Location?, Void?, ArrayList<PlaceModel>?>("RequestAirport") {
        override fun onPreExecute() {
            instance?._binding?.nothingLayout?.visibility = View.INVISIBLE
            instance?._binding?.progressRecycler?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Location?): ArrayList<PlaceModel>? {
            val loc = params[0] ?: return null
            val result = GisRequest.nearbySearch(
                loc.latitude, loc.longitude, Variables.PLACES.AEROPORT.RADIUS,
                Variables.PLACES.AEROPORT.TYPE, ConfigData.getCurrentCompanyConfig().settings.keywordAirport
            )
            // Saved whatever nearbySearch returned. After an empty result no list is saved, so the
            // next resume searches again.
            BaseActivity.mPreferences.edit()
                .putDouble(Variables.PLACES.AEROPORT.LAST_POS_LAT, loc.latitude)
                .putDouble(Variables.PLACES.AEROPORT.LAST_POS_LNG, loc.longitude)
                .apply()
            return result
        }

        override fun onPostExecute(result: ArrayList<PlaceModel>?) {
            // Reaches only a fragment created by getInstance.
            instance?.updateList(result)
        }
    }

    companion object {
        private var instance: SearchAirportFragment? = null

        fun getInstance(): SearchAirportFragment {
            if (instance == null) instance = SearchAirportFragment()
            return instance!!
        }
    }
}
