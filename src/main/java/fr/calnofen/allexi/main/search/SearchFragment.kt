/*
 * Shows place results in a vertical RecyclerView backed by a PlaceArrayAdapter, with an
 * empty-state panel titled for no results. Each time the fragment resumes, it reads the device's
 * last known location. When that location differs from Variables.LOCATION, it stores it there and
 * saves its latitude and longitude in BaseActivity.mPreferences. The companion holds one shared
 * instance and a main-thread Handler for posting work.
 */
package fr.calnofen.allexi.main.search

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentSearchTabBinding
import fr.calnofen.allexi.adapter.PlaceArrayAdapter
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.utils.putDouble
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

class SearchFragment : Fragment() {

    private var _binding: FragmentSearchTabBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Both views are taken from the binding in onViewCreated and stay null until then.
     */
    var mLayout: View? = null
    var mProgress: View? = null

    /**
     * Other code can read the adapter, but only this class can set it, once per view creation.
     */
    var adapter: PlaceArrayAdapter? = null
        private set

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
        // Registers the fragment that got a view as the shared instance, so getInstance returns
        // this object from now on.
        instance = this
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        mProgress = binding.progressRecycler
        mLayout = binding.nothingLayout
        binding.nothingTitle.text = getString(R.string.no_result_found)
        binding.nothingIcon.setImageResource(R.drawable.ic_search_82dp)
        binding.nothingDesc.text = ""
        binding.title.text = getString(R.string.my_results)

        // The layout manager is built from Variables.BASE_ACTIVITY, not from this fragment's own
        // context.
        val mManager = LinearLayoutManager(Variables.BASE_ACTIVITY)
        mManager.orientation = LinearLayoutManager.VERTICAL
        binding.recyclerViewSearch.layoutManager = mManager

        adapter = PlaceArrayAdapter(CommandFragment.getInstance(), this)
        binding.recyclerViewSearch.adapter = adapter
    }

    private fun checkIfValidBounds() {
        Utils.logd(TAG, "checkIfValidBounds")

        // Both fine and coarse permissions must be granted. If either is missing, no location is
        // read and only a toast is shown.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // lastLocation can deliver null when no fix is cached, and then nothing is updated.
            fusedLocationClient.lastLocation.addOnSuccessListener { location : Location? ->
                location?.let {
                    // Only a location that differs from the stored one is written, so a resume at
                    // the same position skips the preferences write.
                    if (it != Variables.LOCATION) {
                        Variables.LOCATION = it

                        BaseActivity.mPreferences.edit().putDouble(Variables.MY_LOCATION.LAST_POS_LAT, it.latitude)
                            .putDouble(Variables.MY_LOCATION.LAST_POS_LNG, it.longitude)
                            .apply()
                    }
                }
            }
        } else {
            Toast.makeText(context, getString(R.string.need_allow_location), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs on every resume, so the stored location is refreshed each time the tab returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        checkIfValidBounds()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        private const val TAG = "SearchFragment"
        /**
         * Posts to the main looper, so runnables passed to runOnUI run on the UI thread whichever
         * thread calls it.
         */
        var UIHandler: Handler = Handler(Looper.getMainLooper())
        fun runOnUI(runnable: Runnable) {
            UIHandler.post(runnable)
        }

        private var instance: SearchFragment? = null
        /**
         * Creates a fragment lazily when none is registered yet; onViewCreated later replaces it
         * with the fragment that actually received a view.
         */
        fun getInstance(): SearchFragment {
            if (instance == null)
                instance = SearchFragment()
            return instance!!
        }
    }
}
