/*
 * Sets up a five-page ViewPager2 linked to a TabLayout inside the given view, and moves focus and
 * the keyboard of the command fragment's address field as tabs change. The init block sets up the
 * adapter, the tab mediator, the selection listener and then the icons, in that order. The icons
 * can only be set once the mediator has created the tabs. searchText sends text to the text-search
 * page's filter and brings that page forward. Pages are reached through static calls on their
 * classes, not through the adapter.
 */
package fr.calnofen.allexi.main.search

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.utils.Variables

class SearchViewPager(
    val fragment: CommandFragment,
    val view: View
) {
    private var container = view.findViewById<ViewPager2>(R.id.container)
    private var tabs = view.findViewById<TabLayout>(R.id.tabs)

    /**
     * Tab and page positions. createFragment and the icon calls both rely on this order, and
     * getItemCount must equal their count, which is 5.
     */
    companion object {
        private const val SEARCH = 0
        private const val AIRPORT = 1
        private const val TRAIN = 2
        private const val FAVORITES = 3
        private const val CONTACT = 4
    }

    // One page per search source: text search, airports, trains, favorites, contacts.
    inner class SearchPagerAdapter(fm: FragmentActivity) : FragmentStateAdapter(fm) {
        /**
         * With positions 0 to 4, the else branch in createFragment is never reached while this
         * returns 5.
         */
        override fun getItemCount(): Int = 5

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                SEARCH -> SearchFragment.getInstance()
                AIRPORT -> SearchAirportFragment.getInstance()
                TRAIN -> SearchTrainFragment.getInstance()
                FAVORITES -> SearchFavoritesFragment.getInstance()
                CONTACT -> SearchContactFragment.getInstance()
                else -> SearchFragment.getInstance()
            }
        }
    }

    init {
        // Pages live in the activity's fragment manager, not the CommandFragment's child manager.
        // The cast throws if the activity held in BASE_ACTIVITY is not a FragmentActivity.
        val adapter = SearchPagerAdapter(Variables.BASE_ACTIVITY as FragmentActivity)
        // The pages are the single instances: a state saved under another activity's fragment
        // manager (the screen made again) names pages it no longer holds, so none is kept.
        container?.isSaveEnabled = false
        container?.adapter = adapter
        // A limit of 4 with 5 pages keeps every page alive from any position. For example, from
        // position 0 the pages 1 to 4 all lie within 4 steps.
        container?.offscreenPageLimit = 4

        // The empty configuration block lets the mediator create one bare tab per page and keep
        // the tab and the page selection in step. The getTabAt calls below need those tabs to
        // exist.
        TabLayoutMediator(tabs, container) { _, _ -> } .attach()
        tabs?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // This also fires on swipes, because the mediator turns a page change into a tab
            // selection.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                val imm = fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The hide call needs the field's window token, so that branch reads the field
                // with !!.
                if(position != SEARCH){
                    imm.hideSoftInputFromWindow(
                        fragment.mAddressEditText!!.windowToken,
                        0
                    )
                    fragment.mAddressEditText?.clearFocus()
                } else {
                    fragment.mAddressEditText?.requestFocus()
                    imm.showSoftInput(
                        fragment.mAddressEditText,
                        0
                    )
                }

                // The favorites list is reloaded each time its tab becomes selected.
                if(position == FAVORITES){
                    SearchFavoritesFragment.searchInDatabase()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Tapping the selected tab again does nothing, so it does not bring the keyboard back.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        tabs?.getTabAt(SEARCH)?.setIcon(R.drawable.ic_search_24dp)
        tabs?.getTabAt(AIRPORT)?.setIcon(R.drawable.ic_local_airport_24dp)
        tabs?.getTabAt(TRAIN)?.setIcon(R.drawable.ic_directions_train_24dp)

        tabs?.getTabAt(FAVORITES)?.setIcon(R.drawable.ic_favorite_white)
        tabs?.getTabAt(CONTACT)?.setIcon(R.drawable.ic_people_white_24dp)
    }

    /**
     * If the search page has no adapter yet, the text is dropped and only the tab switch happens.
     */
    fun searchText(text: String) {

        if (SearchFragment.getInstance().adapter != null) {
            SearchFragment.getInstance().adapter?.filter?.filter(text)
        }

        // Selecting from another tab fires onTabSelected, which focuses the field and shows the
        // keyboard. The check skips select when the search tab is already current.
        if (tabs?.selectedTabPosition != SEARCH){
            tabs?.getTabAt(SEARCH)?.select()
        }
    }
}
