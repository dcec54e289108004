/*
 * Lets the user pick an hour and minute on a 24-hour TimePicker, preset from a time passed through
 * newInstance. The fragment keeps the selection in mHourOfDay and mMinute, which are seeded in
 * onCreateView and updated by the picker listener. getTimestamp formats them as HH:mm; called
 * before the view is created, it returns 00:00.
 */
package fr.calnofen.allexi.main

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.utils.Utils
import java.util.Calendar

class TimeFragment : Fragment() {

    private var time = Utils.currentTimestamp
    private var mHourOfDay: Int = 0
    private var mMinute: Int = 0

    companion object {
        /**
         * Passes the time through the arguments bundle so it survives fragment re-creation;
         * onCreate reads it back into time.
         */
        fun newInstance(time: Long): TimeFragment {
            val fragment = TimeFragment()
            val args = Bundle()
            args.putLong("arg_time", time)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Without arguments, time keeps its Utils.currentTimestamp default.
            time = args.getLong("arg_time")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.time_fragment, container, false)
        val calendar = Calendar.getInstance()
        // time is read as epoch milliseconds in the device's default time zone.
        calendar.timeInMillis = time
        mHourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        mMinute = calendar.get(Calendar.MINUTE)
        val timePicker = view.findViewById<TimePicker>(R.id.timePicker)
        timePicker.setIs24HourView(true)
        // The hour and minute setters exist from API 23; older devices use the deprecated
        // currentHour and currentMinute.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.hour = mHourOfDay
            timePicker.minute = mMinute
        } else {
            timePicker.currentHour = mHourOfDay
            timePicker.currentMinute = mMinute
        }

        timePicker.setOnTimeChangedListener { _, hourOfDay, minute ->
            mHourOfDay = hourOfDay
            mMinute = minute
        }

        return view
    }

    fun getTimestamp(): String {
        val mHourStr = mHourOfDay.toString()
        val mLengthHour = mHourStr.length
        var mMinuteStr = mMinute.toString()
        val mLengthMinutes = mMinuteStr.length
        // Pads single digits with a leading zero: hour 7 and minute 5 give 07:05, while 14 and 30
        // give 14:30.
        if (mMinute < 10 && mLengthMinutes < 2) {
            mMinuteStr = "0$mMinuteStr"
        }
        var mHourOfDayStr = mHourStr
        if (mHourOfDay < 10 && mLengthHour < 2) {
            mHourOfDayStr = "0$mHourStr"
        }
        return "$mHourOfDayStr:$mMinuteStr"
    }
}
