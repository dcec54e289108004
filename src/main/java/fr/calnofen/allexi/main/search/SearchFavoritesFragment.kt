/*
 * Builds the favorites tab of the search screen from the shared search tab layout, with
 * favorite-specific empty-state texts and icon, and one SearchFavoritesAdapter per created view.
 * The empty-state and progress fields are set before the adapter is constructed, because it reads
 * them then. The adapter is also kept in mAdapter, so that the static searchInDatabase can reach
 * it through the shared instance from getInstance and ask it to reload the favorites.
 */
package fr.calnofen.allexi.main.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentSearchTabBinding
import fr.calnofen.allexi.adapter.SearchFavoritesAdapter
import fr.calnofen.allexi.main.CommandFragment

/**
 * Onglet favoris de la recherche : les favoris de la base locale, relus à chaque sélection de
 * l'onglet (searchInDatabase).
 */
class SearchFavoritesFragment : Fragment() {

    /** Message "aucun favori" et chargement, lus par l'adapter dès sa construction */
    var mLayout: View? = null
    var mProgress: View? = null
    private var mAdapter: SearchFavoritesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSearchTabBinding.inflate(inflater, container, false)
        binding.nothingTitle.text = getString(R.string.no_favorite)
        binding.nothingIcon.setImageResource(R.drawable.ic_favorite_outline_24dp)
        binding.nothingDesc.text = getString(R.string.no_favorite_desc)
        binding.title.text = getString(R.string.drawer_favorites)
        binding.recyclerViewSearch.layoutManager = LinearLayoutManager(context)
        mLayout = binding.nothingLayout
        mProgress = binding.progressRecycler
        // Built after mLayout and mProgress are assigned. Each onCreateView makes a new adapter,
        // so a recreated view gets its own.
        mAdapter = SearchFavoritesAdapter(CommandFragment.getInstance(), this, R.layout.row_autocomplete)
        binding.recyclerViewSearch.adapter = mAdapter
        return binding.root
    }

    /**
     * mAdapter is left set here, so searchInDatabase still reaches the last adapter built.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mLayout = null
        mProgress = null
    }

    companion object {
        private var instance: SearchFavoritesFragment? = null

        /**
         * Creates the fragment on the first call and returns the same object afterwards.
         */
        fun getInstance(): SearchFavoritesFragment {
            if (instance == null) instance = SearchFavoritesFragment()
            return instance!!
        }

        /**
         * Does nothing until getInstance has been called and a view has been created, because
         * instance or mAdapter is null before then.
         */
        fun searchInDatabase() {
            instance?.mAdapter?.getFavFromDatabase()
        }
    }
}
