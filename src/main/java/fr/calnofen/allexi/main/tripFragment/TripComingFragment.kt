/*
 * Shows the user's upcoming trips in a swipe-to-refresh list and lets a trip be cancelled through
 * a network call. The fragment never fetches trips itself: onRefresh and the load-more listener
 * ask the TripFragment singleton to request them with the "new" filter. The results come back
 * through the public methods, which fill TripAdapter and switch between the list and the no-trip
 * layout. A load runs each time the view is created, and again on resume once more than two
 * minutes have passed since lastRefresh. Every method that touches binding must run between
 * onCreateView and onDestroyView.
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

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.snackbar.Snackbar
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentComingTripBinding

import fr.calnofen.allexi.adapter.TripAdapter
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

class TripComingFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private val TAG = "TripComingFragment"

    private var mAdapter: TripAdapter? = null
    private var mRefresh = false
    /**
     * Holds the time of the last automatic load. autoRefresh overwrites it, and refreshWithDelay
     * compares against it.
     */
    private var lastRefresh: Calendar = Calendar.getInstance()

    private var _binding: FragmentComingTripBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentComingTripBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.comingTripRecyclerview.setHasFixedSize(true)
        val llm = LinearLayoutManager(context)
        llm.orientation = LinearLayoutManager.VERTICAL
        binding.comingTripRecyclerview.layoutManager = llm

        // The adapter gets both the fragment and the RecyclerView. The load-more listener set
        // below is attached to this adapter instance.
        mAdapter = TripAdapter(this, binding.comingTripRecyclerview)
        binding.comingTripRecyclerview.adapter = mAdapter

        if (mAdapter != null) {
            mAdapter!!.setOnLoadMoreListener(object : TripFragment.OnLoadMoreListener {
                override fun onLoadMore() {
                    if(mAdapter !=null)
                        // Makes the same call as onRefresh, but passes the adapter's current item
                        // count instead of 0. That count includes any null row added by
                        // loadMoreLayout.
                        TripFragment.getInstance().requestTrips(mAdapter!!.itemCount, 10, "new")
                }
            })
        }

        binding.refresh.setOnRefreshListener(this)
        binding.retry.setOnClickListener { onRefresh() }

        val now = Calendar.getInstance()
        // Stamping lastRefresh here means the onResume that follows sees a gap of zero minutes and
        // does not request the list a second time.
        autoRefresh(now)
    }

    override fun onRefresh() {
        TripFragment.getInstance().requestTrips(0, 10, "new")
    }

    override fun onResume() {
        super.onResume()
        refreshWithDelay()
    }

    /**
     * Throttles reloads on resume. For example, with lastRefresh at 10:00, delayedTime is 10:02: a
     * resume at 10:01 does nothing, while a resume at 10:03 reloads and moves lastRefresh to
     * 10:03.
     */
    private fun refreshWithDelay() {

        val now = Calendar.getInstance()

        // Copies the time value instead of adding to lastRefresh directly, so the add below does
        // not shift the stored timestamp.
        var delayedTime = Calendar.getInstance()
        delayedTime.time = lastRefresh.time
        delayedTime.add(Calendar.MINUTE, 2)

        Utils.logw(TAG, "lastRefresh = " + lastRefresh.time + " - now = " + now.time 
                + " | delayedTime = " + delayedTime.time)

        // after() is strict, so a resume exactly two minutes later does not reload.
        if (now.after(delayedTime)) {
            Utils.logw(TAG, "now after delayedTime : refresh !")
            autoRefresh(now)
        }
    }

    /**
     * The stamp is the time the caller captured before the request was sent, not the time the
     * answer arrives.
     */
    private fun autoRefresh(now: Calendar) {
        onRefresh()
        lastRefresh = now
    }

    /**
     * Turns the spinner on through a 1 ms post to the main looper. The posted lambda reads binding
     * when it runs, so the view must still exist at that point.
     */
    fun refreshLayout() {
        if (!binding.refresh.isRefreshing) {
            Handler(Looper.getMainLooper()).postDelayed(
                { binding.refresh.isRefreshing = true},
                1 // value in milliseconds
            )
        }
    }

    /**
     * Appends a null entry. stopLoadMore later removes the last row, which is this entry as long
     * as nothing was appended after it.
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

    /**
     * Inserts at position 0, so the new booking appears at the top of the list. The list is shown
     * even if the adapter is null.
     */
    fun addItem(tripModel: TripList.Booking)
    {
        if(mAdapter !=null)
            mAdapter!!.addItem(0, tripModel)

        binding.noTripLayout.visibility = View.GONE
        binding.comingTripRecyclerview.visibility = View.VISIBLE
    }

    /**
     * Non-empty models always show the list. Empty models show the no-trip layout only when
     * isStart is true. For example, an empty second page (isStart false) leaves the rows already
     * shown visible.
     */
    fun addAll(models: List<TripList.Booking>, isStart: Boolean)
    {
        if(mAdapter !=null)
            mAdapter!!.addAll(models)

        if(!models.isEmpty()) {

            binding.noTripLayout.visibility = View.GONE
            binding.comingTripRecyclerview.visibility = View.VISIBLE

        } else if (isStart) {

            binding.noTripLayout.visibility = View.VISIBLE
            binding.comingTripRecyclerview.visibility = View.GONE
        }
    }

    /**
     * Also resets mRefresh, which nothing else in this class reads.
     */
    fun stopRefreshing()
    {
        if(binding.refresh.isRefreshing())
            binding.refresh.isRefreshing = false
        mRefresh = false
    }

    /**
     * Drops the last row and then calls setLoaded on the adapter. The two steps run in that order.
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

    /**
     * Once the removal leaves the adapter with zero items, the empty-state layout replaces the
     * list.
     */
    fun removeRow(pos: Int)
    {
        if(mAdapter !=null)
            mAdapter!!.removeItem(pos)

        if(mAdapter !=null && mAdapter?.itemCount == 0) {

            binding.noTripLayout.visibility = View.VISIBLE
            binding.comingTripRecyclerview.visibility = View.GONE
        }
    }

    /**
     * Returns null when there is no adapter. Out-of-range positions are left to the adapter's
     * getItem.
     */
    fun getItem(pos : Int): TripList.Booking?
    {
        return when {
            mAdapter != null -> mAdapter!!.getItem(pos)
            else -> null
        }
    }

    /**
     * Sends the booking delete request for tripId with a Basic Authorization header built from
     * Network.authStr. The branch taken depends on the "statusCode" field inside the JSON body.
     * Transport failures go to onError instead.
     */
    fun cancelTrip(tripId: String, position: Int) {

        val builder = Network.Builder.get(URL.BOOKING.endpoint + "/" + tripId + URL.BOOKING_DELETE.endpoint)
            .setTag(UrlTag.BOOKING_DELETE)
            .addHeaders("Authorization", "Basic " + Network.authStr)

        Network.request(builder).getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(res: JSONObject?) {
                    if (res != null) {
                        try {
                            when (res.getInt("statusCode") ) {
                                200 -> {
                                    // The item is looked up when the response arrives. If nothing
                                    // is found at position, the method returns without removing a
                                    // row or showing the success message.
                                    val tripModel = getItem(position)
                                    if ( tripModel == null)
                                        return

                                    // delete current trip !
                                    if (tripModel.id.toString() == BaseActivity.mPreferences.getString("current_trip", "")) {
                                        Variables.BASE_ACTIVITY.commandSwitch()
                                        BaseActivity.mPreferences.edit().putString("current_trip", "").apply()
                                        // The state is set to 0 before it is written to
                                        // "app_state", so the stored value matches the in-memory
                                        // one.
                                        CommandFragment.getInstance().mOrderingState = 0

                                        BaseActivity.mPreferences.edit().putInt("app_state", CommandFragment.getInstance().mOrderingState).apply()

                                        AlertHelper.get().cancelAll()

                                        // The comparison is by identity. The taxi is removed only
                                        // when the command fragment is the drawer item currently
                                        // on screen.
                                        if (Variables.BASE_ACTIVITY.mCurrentDrawerItem.fragment
                                            === Variables.BASE_ACTIVITY.mCommandFragment) {
                                            CommandFragment.getInstance().removeTaxiAndBackToIdlePhase()
                                        }
                                    }

                                    // The row is removed whether or not the trip was the current
                                    // one.
                                    removeRow(position)

                                    // Can be null if MainApplication has no instance, and the
                                    // snackbar is then shown with that null text.
                                    val msg = MainApplication.getInstance()?.applicationContext
                                        ?.getString(R.string.trip_successfuly_deleted)
                                    SnackBar(Variables.BASE_ACTIVITY.findViewById(android.R.id.content))
                                        .show(msg, Snackbar.LENGTH_LONG)
                                }
                                // Vous n'avez pas les droits nécessaires.
                                403 -> {
                                    Utils.loge(TAG, "ERREUR : " + res.getString("statusMessage"))
                                    val msg = "Erreur lors de l'annulation de la course. Vous n'avez pas les droits nécessaires."
                                    SnackBar(Variables.BASE_ACTIVITY.findViewById(android.R.id.content))
                                        .show(msg, Snackbar.LENGTH_LONG)
                                }
                                // Erreur lors de l'annulation de la course. Merci de réessayer dans quelques instants.
                                400 -> {
                                    Utils.loge(TAG, "ERREUR : " + res.getString("statusMessage"))
                                    val msg = "Erreur lors de l'annulation de la course. Merci de réessayer dans quelques instants."
                                    SnackBar(Variables.BASE_ACTIVITY.findViewById(android.R.id.content))
                                        .show(msg, Snackbar.LENGTH_LONG)
                                }
                                // Erreur lors de l'annulation de la course. Vous devez être authentifié pour annuler une course.
                                401 -> {
                                    Utils.loge(TAG, "ERREUR : " + res.getString("statusMessage"))
                                    val msg = "Erreur lors de l'annulation de la course. Vous devez être authentifié pour annuler une course."
                                    SnackBar(Variables.BASE_ACTIVITY.findViewById(android.R.id.content))
                                        .show(msg, Snackbar.LENGTH_LONG)
                                    // The error message is shown first, then the user is logged
                                    // out.
                                    Variables.BASE_ACTIVITY.logout()
                                }
                                else -> { }
                            }

                        } catch (e: JSONException) {
                            // Also catches a missing "statusCode" field, or a missing
                            // "statusMessage" field in the error branches. The user then sees the
                            // connectivity message.
                            Utils.loge(TAG, "Erreur : " + e.message)
                            val msg = getString(R.string.error_connectivity)
                            SnackBar(Variables.BASE_ACTIVITY.findViewById(android.R.id.content))
                                .show(msg, Snackbar.LENGTH_LONG)
                        }
                    }
                }

                override fun onError(anError: ANError) {
                    val msg = getString(R.string.error_connectivity)
                    SnackBar(Variables.BASE_ACTIVITY.findViewById(android.R.id.content))
                        .show(msg, Snackbar.LENGTH_LONG)
                }
            })
    }

    companion object {

        private var mFragment: TripComingFragment? = null

        /**
         * Creates the fragment on first access and returns that same object on every later access.
         */
        val instance: TripComingFragment
            get() {
                if (mFragment == null)
                    mFragment = TripComingFragment()
                return mFragment!!
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view references. Any later use of binding throws until onCreateView runs
        // again.
        _binding = null
    }
}
