/*
 * Builds the contacts tab of the search screen from the shared search tab layout, with
 * contact-specific empty-state texts and icon, and attaches a new SearchContactAdapter to its
 * list. The adapter reads the public empty-state and progress fields, so they are set before the
 * first load and cleared in onDestroyView. Tapping the empty-state view requests the contacts and
 * accounts permissions when they are not all held. When every requested permission is granted, the
 * list is rebuilt with a fresh adapter. getInstance hands out one shared fragment.
 */
package fr.calnofen.allexi.main.search

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentSearchTabBinding
import fr.calnofen.allexi.adapter.SearchContactAdapter
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.utils.PermissionsUtils

/**
 * Onglet contacts de la recherche : les adresses postales des contacts. Sans l'accès aux
 * contacts, le message vide le demande, et la liste est relue une fois l'accès accordé.
 */
class SearchContactFragment : Fragment() {

    /** Message vide et chargement, lus par l'adapter dès sa construction */
    var mLayout: View? = null
    var mProgress: View? = null
    private var recyclerView: RecyclerView? = null

    /**
     * The launcher is registered in a property initializer, at construction, because
     * registerForActivityResult must run before the fragment is created. A reload needs a
     * non-empty result where every value is true: {READ_CONTACTS=true, GET_ACCOUNTS=false} or an
     * empty map from a dismissed request leaves the list as it is.
     */
    private val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.isNotEmpty() && result.values.all { it }) loadContacts()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSearchTabBinding.inflate(inflater, container, false)
        binding.nothingTitle.text = getString(R.string.no_contact_found)
        binding.nothingIcon.setImageResource(R.drawable.ic_people_white_24dp)
        binding.nothingIcon.setColorFilter(requireContext().getColor(R.color.grey))
        binding.nothingDesc.text = getString(R.string.contact_desc)
        binding.title.text = getString(R.string.contact_search_title)
        binding.recyclerViewSearch.layoutManager = LinearLayoutManager(context)
        // Assigned before loadContacts below, because the adapter reads these views when it is
        // constructed.
        mLayout = binding.nothingLayout
        mProgress = binding.progressRecycler
        recyclerView = binding.recyclerViewSearch
        binding.nothingLayout.setOnClickListener {
            // Launches only when hasPermissions returns false, so a tap while access is already
            // held does nothing.
            if (!PermissionsUtils.hasPermissions(requireContext(), CONTACTS_PERMISSIONS)) permissionsLauncher.launch(CONTACTS_PERMISSIONS)
        }
        // Runs on every view creation, whatever the permission state.
        loadContacts()
        return binding.root
    }

    private fun loadContacts() {
        // Reloading means replacing the adapter with a new one. A permission result that arrives
        // after onDestroyView finds recyclerView null, and the ?. call then does nothing.
        recyclerView?.adapter = SearchContactAdapter(CommandFragment.getInstance(), this, R.layout.row_autocomplete)
    }

    /**
     * Drops the references to the destroyed view hierarchy until the next onCreateView sets them
     * again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mLayout = null
        mProgress = null
        recyclerView = null
    }

    companion object {
        /**
         * Both permissions are checked and requested together as one array.
         */
        private val CONTACTS_PERMISSIONS = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS)
        private var instance: SearchContactFragment? = null

        /**
         * Creates the fragment on the first call and returns that same object on every later call.
         */
        fun getInstance(): SearchContactFragment {
            if (instance == null) instance = SearchContactFragment()
            return instance!!
        }
    }
}
