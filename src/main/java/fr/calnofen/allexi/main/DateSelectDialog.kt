/*
 * Shows a two-page date and time picker dialog and sends the chosen moment to
 * CommandFragment.instance.changeResaDate as epoch milliseconds. Both pages start from one
 * timestamp: the value passed to newInstance, or the current timestamp when no arguments are set.
 * The pager adapter creates a DateFragment and a TimeFragment and keeps them in mDate and mTime so
 * that onClick can read them later. The two buttons move between the tabs. On the time tab the
 * right button joins the two pages' values, parses them as one date, reports it and dismisses the
 * dialog.
 */
package fr.calnofen.allexi.main

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.utils.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class DateSelectDialog : DialogFragment(), View.OnClickListener {

    private var mDate: DateFragment? = null
    private var mTime: TimeFragment? = null
    private var tabLayout: TabLayout? = null
    /**
     * Starting time for both pages. onCreate replaces it with the ARG_TIME argument before the
     * pager builds its pages, so createFragment reads the final value.
     */
    private var time = Utils.getCurrentTimestamp()

    var left: Button? = null
        private set
    var right: Button? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this.arguments != null) {
            // Bundle.getLong returns 0 when the key is absent, so a bundle that lacks ARG_TIME
            // starts the pickers at epoch 0.
            time = this.arguments!!.getLong(ARG_TIME)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        if (dialog != null) {
            // The title feature must be requested before the dialog's content is shown, so this
            // runs while the view is being built.
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        val rootView = inflater.inflate(R.layout.dialog_date_select, container, false)

        this.left = rootView.findViewById<Button>(R.id.btn_left)
        this.right = rootView.findViewById<Button>(R.id.btn_right)

        this.left?.setOnClickListener(this)
        this.right?.setOnClickListener(this)

        val viewPager = rootView.findViewById<ViewPager2>(R.id.viewpager)
        viewPager.adapter = SampleFragmentPagerAdapter(requireActivity())

        this.tabLayout = rootView.findViewById(R.id.sliding_tabs)

        val tabTitles = arrayOf(getString(R.string.date_title), getString(R.string.time_title))
        // Tabs are bound by position: 0 is the date page and 1 is the time page. onClick depends
        // on this order.
        TabLayoutMediator(this.tabLayout!!, viewPager) { tab, position -> tab.text = tabTitles[position] }.attach()

        // Selecting a tab also moves the pager. onClick changes pages only by selecting tabs and
        // never touches the pager directly.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.setCurrentItem(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The size is set in onResume, when the dialog window exists. Width uses dialog_width from
        // API 23 up and dialog_width_l below it. Height uses dialog_height1 up to API 21 and
        // dialog_height above it.
        val width =if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getDimensionPixelSize(R.dimen.dialog_width) else resources.getDimensionPixelSize(R.dimen.dialog_width_l)
        val height =if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) resources.getDimensionPixelSize(R.dimen.dialog_height1) else resources.getDimensionPixelSize(R.dimen.dialog_height)
        dialog?.window?.setLayout(width, height)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The left button works as Cancel on the date tab and as Back on the time tab.
            R.id.btn_left -> if (tabLayout?.selectedTabPosition == 0) {
                dismiss()
            } else {
                tabLayout?.getTabAt(0)?.select()
            }
            // The right button works as Next on the date tab and as Confirm on the time tab.
            R.id.btn_right -> if (tabLayout?.selectedTabPosition == 0) {
                tabLayout?.getTabAt(1)?.select()
            } else {
                try {
                    // The two strings must form "yyyy-MM-dd HH:mm" once joined with a space. A
                    // parse failure is only logged, changeResaDate is skipped, and the dialog
                    // still closes.
                    val date = mDate?.timestamp + " " + mTime?.getTimestamp()
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    // The text is read as wall-clock time in the zone from Utils.getParisTimeZone,
                    // whatever the device zone is, so the same choice always yields the same epoch
                    // value.
                    dateFormat.timeZone = Utils.getParisTimeZone()
                    val d = dateFormat.parse(date)
                    if (d != null) {
                        val timestamp = d.time
                        CommandFragment.instance.changeResaDate(timestamp)
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                dismiss()
            }
        }
    }

    inner class SampleFragmentPagerAdapter(fa : FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * Each page the pager creates overwrites mDate or mTime, so onClick reads the most
         * recently created page for each position. With PAGE_COUNT at 2 the else branch is not
         * reached.
         */
        override fun createFragment(position: Int): Fragment {
            var fragment : Fragment
            when (position) {
                0 -> {
                    mDate = DateFragment.newInstance(time)
                    fragment = mDate!!
                }
                1 -> {
                    mTime = TimeFragment.newInstance(time)
                    fragment = mTime!!
                }
                else -> {
                    mDate = DateFragment.newInstance(time)
                    fragment = mDate!!
                }
            }
            return fragment
        }


        override fun getItemCount(): Int {
            return PAGE_COUNT
        }

    }

    companion object {
        private const val PAGE_COUNT = 2
        private const val ARG_TIME = "arg_time"

        /**
         * The time goes into the arguments so that onCreate can read it again when the system
         * recreates the dialog.
         */
        fun newInstance(time: Long): DateSelectDialog {
            val f = DateSelectDialog()
            val args = Bundle()
            args.putLong(ARG_TIME, time)

            f.arguments = args
            return f
        }
    }
}
