/*
 * Supplies a ViewPager2 with one page per entry of a fixed fragment list, returning the stored
 * instance for each position instead of creating a new one.
 */
package fr.calnofen.allexi.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class StartAdapter(val activity: AppCompatActivity, private val startFragmentList: List<Fragment>) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int {
        return startFragmentList.size
    }

    override fun createFragment(position: Int): Fragment {
        return startFragmentList[position]
    }
}
