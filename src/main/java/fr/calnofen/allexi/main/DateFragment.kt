/*
 * Lets the user pick a calendar date starting from a given time and returns the choice as a
 * "year-MM-dd" string. newInstance stores the time, in milliseconds, in the arguments. onCreate
 * reads it back and falls back to Utils.currentTimestamp. onCreateView seeds the picker and three
 * fields from it, and the picker's listener keeps those fields current. The timestamp getter
 * formats them.
 */
package fr.calnofen.allexi.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import androidx.fragment.app.Fragment
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.utils.Utils
import java.util.Calendar

class DateFragment : Fragment() {

    private var mYear = 0
    private var mMonthOfYear = 0
    private var mDayOfMonth = 0
    /**
     * Used as epoch milliseconds, since it is assigned to Calendar.timeInMillis.
     */
    private var time: Long

    init {
        time = Utils.currentTimestamp
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            time = arguments!!.getLong(ARG_TIME)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView: View = inflater.inflate(R.layout.date_fragment, container, false)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        mYear = calendar[Calendar.YEAR]
        mMonthOfYear = calendar[Calendar.MONTH]
        mDayOfMonth = calendar[Calendar.DAY_OF_MONTH]
        val datePicker = rootView.findViewById<DatePicker>(R.id.datePicker)
        // Subtracting one second keeps the starting day itself selectable while blocking any
        // earlier day.
        datePicker.minDate = calendar.timeInMillis - 1000
        datePicker.init(mYear, mMonthOfYear, mDayOfMonth) {  _, year, monthOfYear, dayOfMonth ->
            mYear = year
            mMonthOfYear = monthOfYear
            mDayOfMonth = dayOfMonth
        }
        return rootView
    }

    /**
     * Reads the fields set in onCreateView, so before the view exists it yields "0-01-00". Values
     * below 10 are zero-padded. For example, mMonthOfYear 2 and mDayOfMonth 5 give "-03-05".
     */
    val timestamp: String
        get() {
            // DatePicker months are 0-based
            val month = mMonthOfYear + 1
            var dd = mDayOfMonth.toString()
            var mm = month.toString()
            if (mDayOfMonth < 10) {
                dd = "0$mDayOfMonth"
            }
            if (month < 10) {
                mm = "0$month"
            }
            return "$mYear-$mm-$dd"
        }

    companion object {

        // the fragment initialization parameters
        private const val ARG_TIME = "arg_time"
        /**
         * The time travels in the arguments bundle, which lets it survive fragment re-creation,
         * unlike a constructor parameter.
         */
        fun newInstance(time: Long): DateFragment {
            val fragment = DateFragment()
            val args = Bundle()
            args.putLong(ARG_TIME, time)
            fragment.arguments = args
            return fragment
        }
    }
}
