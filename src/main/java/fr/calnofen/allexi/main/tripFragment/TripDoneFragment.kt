/*
 * Shows the user's past trips in a swipe-to-refresh list with paged loading, reusing the
 * coming-trips layout binding. Requests go out through the TripFragment singleton with the "old"
 * filter. Results come back through the public methods, which fill TripDoneAdapter and switch
 * between the list and the no-trip layout. A load runs each time the view is created, and again on
 * resume once more than two minutes have passed. This screen offers no cancellation or row
 * removal.
 */
package fr.calnofen.allexi.main.tripFragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welremex.tessa.demo.databinding.FragmentComingTripBinding

import fr.calnofen.allexi.adapter.TripDoneAdapter
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.utils.Utils

import java.util.Calendar

class TripDoneFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private var mAdapter: TripDoneAdapter? = null
    private var mRefresh = false
    private var lastRefresh: Calendar = Calendar.getInstance()

    private var _binding: FragmentComingTripBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflates the same binding class as the coming-trips screen, so the view ids here carry
        // comingTrip names.
        _binding = FragmentComingTripBinding.inflate(inflater, container, false)
        Utils.logw("TripDoneFragment", "onCreateView")
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Utils.logw("TripDoneFragment", "onViewCreated")

        binding.comingTripRecyclerview.setHasFixedSize(true)
        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        binding.comingTripRecyclerview.layoutManager = llm

        mAdapter = TripDoneAdapter(this, binding.comingTripRecyclerview)
        binding.comingTripRecyclerview.adapter = mAdapter

        if (mAdapter != null) {
            mAdapter!!.setOnLoadMoreListener(object : TripFragment.OnLoadMoreListener {
                override fun onLoadMore() {
                    if (mAdapter != null)
                        // Passes the current item count, including any null loading row, so the
                        // request continues after the rows already shown.
                        TripFragment.getInstance().requestTrips(mAdapter!!.itemCount, 10, "old")
                }
            })
        }

        binding.refresh.setOnRefreshListener(this)
        binding.retry.setOnClickListener { onRefresh() }

        val now = Calendar.getInstance()
        // Records the load time so the onResume that follows does not request the list a second
        // time.
        autoRefresh(now)
    }

    override fun onRefresh() {
        TripFragment.getInstance().requestTrips(0, 10, "old")
    }

    override fun onResume() {
        super.onResume()

        refreshWithDelay()
    }

    /**
     * Reloads only when the current time is strictly later than lastRefresh plus two minutes, and
     * then moves lastRefresh to the current time.
     */
    private fun refreshWithDelay() {

        val now = Calendar.getInstance()

        // Copies the time value so adding two minutes does not change lastRefresh itself.
        var delayedTime = Calendar.getInstance()
        delayedTime.time = lastRefresh.time
        delayedTime.add(Calendar.MINUTE, 2)

        Utils.logw("TripDoneFragment", "lastRefresh = " + lastRefresh.time + " - now = " + now.time 
                + " | delayedTime = " + delayedTime.time)

        if (now.after(delayedTime)) {
            Utils.logw("TripDoneFragment", "now after delayedTime : refresh !")
            autoRefresh(now)
        }
    }

    private fun autoRefresh(now: Calendar) {
        onRefresh()
        lastRefresh = now
    }

    fun refreshLayout() {
        // The posted lambda reads binding when it runs, so the view must still exist at that
        // point.
        if (!binding.refresh.isRefreshing) {
            Handler(Looper.getMainLooper()).postDelayed(
                { binding.refresh.isRefreshing = true },
                1 // value in milliseconds
            )
        }
    }

    /**
     * Appends a null entry, which stopLoadMore later removes as the last row.
     */
    fun loadMoreLayout()
    {
        if(mAdapter !=null)
            mAdapter!!.addItem(null)
    }

    fun clearData()
    {
        if(mAdapter !=null)
            mAdapter!!.clearData()

        binding.refresh.isRefreshing = false
        binding.noTripLayout.visibility = View.VISIBLE
        binding.comingTripRecyclerview.visibility = View.GONE
    }

    fun addItem(model: TripList.Booking)
    {
        if(mAdapter !=null)
            mAdapter!!.addItem(0, model)

        binding.noTripLayout.visibility = View.GONE
        binding.comingTripRecyclerview.visibility = View.VISIBLE
    }

    /**
     * An empty page hides the list only when isStart is true. Later empty pages leave the current
     * rows visible.
     */
    fun addAll(models: List<TripList.Booking>, isStart: Boolean)
    {
        if(mAdapter !=null)
            mAdapter!!.addAll(models)

        if(!models.isEmpty()) {
            binding.noTripLayout.visibility = View.GONE
            binding.comingTripRecyclerview.visibility = View.VISIBLE
        }
        else if (isStart) {
            binding.noTripLayout.visibility = View.VISIBLE
            binding.comingTripRecyclerview.visibility = View.GONE
        }
    }

    fun stopRefreshing()
    {
        if(binding.refresh.isRefreshing())
            binding.refresh.isRefreshing = false
        mRefresh = false
    }

    /**
     * Removes the last row, then calls setLoaded on the adapter.
     */
    fun stopLoadMore()
    {
        val itemCount = mAdapter?.itemCount
        if (itemCount != null) {
            mAdapter?.removeItem(itemCount - 1)
        }

        if(mAdapter !=null)
            mAdapter!!.setLoaded()
    }

    companion object {

        private var mFragment: TripDoneFragment? = null

        /**
         * Created on first access and reused on every later access.
         */
        val instance: TripDoneFragment
            get() {
                if (mFragment == null)
                    mFragment = TripDoneFragment()
                return mFragment!!
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, reading binding throws until onCreateView runs again.
        _binding = null
    }
}
