package fr.calnofen.allexi.main

import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.model.AddressModel
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

/**
 * Fragment that drives the order bottom sheet: sliding panel height and state, order button
 * visibility, passenger and payment address pickers, and trip cancellation.
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {
    private var mPaymentAddressText: TextView? = null
    private var mAddressEditText: EditText? = null
    private var specifPassengers: Spe.Value? = null
    private var mAvailableCompaniesLayout: View? = null
    private var mSlidingLayout: SlidingUpPanelLayout? = null

    private var headResaLayout: View? = null
    private var headerPaymentLayout: View? = null
    private var passengersLayout: View? = null
    private var subOptionsLayout: View? = null
    private var paymentAddressLayout: View? = null
    private var priceLayout: View? = null
    private var orderLayout: View? = null
    private var passengersTV: TextView? = null
    private var subOptionsTV: TextView? = null
    private var orderTV: TextView? = null
    private var backAddressBtn: ImageButton? = null
    private var clearAddressBtn: ImageButton? = null

    private var mFab: FloatingActionButton? = null
    private var bottomsheetProgress: ProgressBar? = null
    private var bottomsheetHeadLayout: View? = null
    private var bottomSheetTaxiCancel: View? = null
    private var bottomSheetTaxiEnd: View? = null

    private var mAddressSelected: AddressModel? = null
    var mDatabase: SqlDatabase? = null

    private var mFirebaseAnalytics : FirebaseAnalytics? = null

    private var displayOrderBtn = false

    private var mOrderingState: Int = 0

    companion object {
        /**
         * Held in the companion object, so the phase is shared by every instance of this fragment
         * and outlives any single one. The order button reacts only in phases 1 and 2.
         */
        private var PANEL_CURRENT_PHASE = 0
    }

    private var mDateTime : Long = 0

    private fun initClickListeners() {
        mFab?.setOnClickListener {
            // Without location permission the click is only recorded in FAB_POSITION_CLICKED. The
            // GPS check runs only when permission is already held.
            if(!Utils.hasLocationPermission(Variables.BASE_ACTIVITY)) {
                Variables.FAB_POSITION_CLICKED = true
            }
            else {
                checkGPS(Variables.BASE_ACTIVITY)
            }
        }
        backAddressBtn?.setOnClickListener {
            baseActivityCall1()
        }
        clearAddressBtn?.setOnClickListener {
            mAddressEditText?.text?.clear()
        }
        headResaLayout?.setOnClickListener {
            // Zero in mDateTime means no date has been picked yet, so the dialog opens on the
            // current time.
            val ts = if(mDateTime==0L) Utils.getCurrentTimestamp() else mDateTime
            val dateSelectDialog = DateSelectDialog.newInstance(ts)
            dateSelectDialog.show(Variables.BASE_ACTIVITY.supportFragmentManager, "DateSelectDialog")
        }
        bottomSheetTaxiEnd?.setOnClickListener {
            endTrip()
        }
        passengersLayout?.setOnClickListener {

            val popup = PopupMenu(Variables.BASE_ACTIVITY,passengersTV!!)

            ConfigData.currentCompanyConfig.passengers.forEach {
                popup.menu.add(it.label)
            }

            popup.setOnMenuItemClickListener { item ->

                specifPassengers = getSpePassengersFromText(item.title.toString())
                setPassengers(item.title.toString())
                // Returning false leaves the click unconsumed.
                false
            }

            popup.show()
        }
        subOptionsLayout?.setOnClickListener {
            // Only EXPANDED collapses; every other panel state expands.
            if(mSlidingLayout?.panelState==PanelState.EXPANDED) {
                mSlidingLayout?.panelState = PanelState.COLLAPSED
            }
            else {
                mSlidingLayout?.panelState = PanelState.EXPANDED
            }
        }
        orderLayout?.setOnClickListener {
            // Clicks in any other phase are ignored, so the order layout can stay visible without
            // starting a trip.
            if(PANEL_CURRENT_PHASE==1 || PANEL_CURRENT_PHASE==2)
                tripPreCheck()
        }

        bottomSheetTaxiCancel?.setOnClickListener {

            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(Variables.BASE_ACTIVITY, R.style.AlertDialogMaterialTheme))
            val inflater: LayoutInflater? =
                Variables.BASE_ACTIVITY.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            if(inflater != null) {
                val dialogView: View = inflater.inflate(R.layout.dialog_cancel_trip, null)
                builder.setView(dialogView)

                val dialog = builder.create()

                dialog.show()

                val buttonCancel: Button = dialogView.findViewById(R.id.button_cancel)
                buttonCancel.setOnClickListener {
                    dialog.dismiss()
                }

                val action: Button = dialogView.findViewById(R.id.button_action)
                action.setOnClickListener {

                    val currentTrip = BaseActivity.mPreferences.getString("current_trip", "")
                    // An empty current_trip means there is no server-side trip to delete, so only
                    // local state is reset: database trip, progress bar, app_state back to 0,
                    // alerts and activity.
                    if(currentTrip != "") {
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Main")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Annulation de la course $currentTrip")
                        mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

                        val r = Network.Builder.get(URL.BOOKING.endpoint + "/" + currentTrip + URL.BOOKING_DELETE.endpoint)
                            .setTag(UrlTag.BOOKING_DELETE)
                            .addHeaders("Authorization", "Basic " + Network.authStr)
                        Network.request(r).getAsJSONObject(BookingDeleteListener(this))
                    }
                    else {
                        mDatabase?.deleteCurrentTrip(null)
                        this.goneProgressBar()
                        mOrderingState = 0
                        BaseActivity.mPreferences.edit().putInt("app_state", mOrderingState).apply()
                        AlertHelper.get().cancelAll()
                        baseActivityCall3()
                    }
                    // Dismissed in both branches right away; the server response arrives later
                    // through BookingDeleteListener.
                    dialog.dismiss()
                }
            }
        }
        paymentAddressLayout?.setOnClickListener {

            // The popup opens only when at least one address exists.
            if(Variables.ADDRESSES.size>0) {
                val popup = PopupMenu(Variables.BASE_ACTIVITY,mPaymentAddressText!!)
                for(kk in 0 until Variables.ADDRESSES.size)
                    // Each label is company and city joined with no separator; the click handler
                    // rebuilds the same string to find the model.
                    popup.menu.add(Variables.ADDRESSES[kk].company + Variables.ADDRESSES[kk].city)

                popup.setOnMenuItemClickListener { item ->

                    mPaymentAddressText?.text = item.title
                    for(aModel in Variables.ADDRESSES) {
                        // The first address whose joined label matches wins.
                        if((aModel.company + aModel.city).contentEquals(item.title)) {
                            BaseActivity.mPreferences.edit().putString("address",aModel.id).apply()
                            mAddressSelected = aModel
                            return@setOnMenuItemClickListener false
                        }
                    }

                    // Reached only if no address matches the label; "-1" is stored as the address
                    // id.
                    BaseActivity.mPreferences.edit().putString("address", "-1").apply()
                    false
                }

                popup.show()
            }
        }
    }

    private fun showSubOptions() {
        subOptionsTV?.text = getString(R.string.less_options_libelle)
        headerPaymentLayout?.visibility = View.GONE
        mAvailableCompaniesLayout?.visibility = View.GONE
    }

    private fun hideSubOptions() {
        subOptionsTV?.text = getString(R.string.more_options_libelle)
        headerPaymentLayout?.visibility = View.VISIBLE
        updateCompaniesLayout()
    }

    private fun hideOrderLayout(withAnimation: Boolean?) {
        // Acts only on a visible layout, so repeated calls do nothing. displayOrderBtn records the
        // intended state.
        if(orderLayout != null && orderLayout!!.visibility == View.VISIBLE) {

            displayOrderBtn = false

            if(withAnimation == true) {
                val anim = AnimationUtils.loadAnimation(MainApplication.instance!!.applicationContext, R.anim.fade_out)

                try {
                    orderLayout?.startAnimation(anim)
                }
                catch (ex: Exception) {
                    Utils.loge("CommandFragment", "hideOrderLayout error : " + ex.message)
                }

                orderLayout?.visibility = View.GONE
            }
            else {
                orderLayout?.visibility = View.GONE
            }
        }
    }

    private fun showOrderLayout(txt: Int?, withAnimation: Boolean = true) {
        if(orderLayout != null && orderLayout!!.visibility == View.GONE) {

            displayOrderBtn = true

            if(withAnimation) {
                // The layout is made visible before the fade-in starts so the animation can be
                // seen.
                orderLayout?.visibility = View.VISIBLE

                val anim = AnimationUtils.loadAnimation(MainApplication.instance!!.applicationContext, R.anim.fade_in)

                try {
                    orderLayout?.startAnimation(anim)
                }
                catch (ex: Exception) {
                    Utils.loge("CommandFragment", "showOrderLayout error : " + ex.message)
                }
            }
            else {
                orderLayout?.visibility = View.VISIBLE
            }
        }

        // The label is updated even when the layout was already visible, so a new text can be
        // shown without toggling visibility.
        if(txt!=null)
            orderTV?.text = getString(txt)
    }

    fun refreshPanelHeight() {
        var h = 0
        val hh = headResaLayout

        // The reservation header counts only while visible; the other parts add their current
        // height whatever their visibility, and null views add 0.
        if(hh != null && hh.visibility == View.VISIBLE) {
            h += hh.height
        }
        h += if(bottomsheetHeadLayout != null) bottomsheetHeadLayout!!.height else 0
        h += if(priceLayout != null) priceLayout!!.height else 0
        h += if(mAvailableCompaniesLayout != null) mAvailableCompaniesLayout!!.height else 0
        h += if(subOptionsLayout != null) subOptionsLayout!!.height else 0
        h += if(headerPaymentLayout != null) headerPaymentLayout!!.height else 0
        h += if(orderLayout != null) orderLayout!!.height else 0
        h += if(bottomsheetProgress != null) bottomsheetProgress!!.height else 0

        // Fixed 12 dp margin in pixels. For example, parts of 100, 60 and 40 px at 2x density give
        // 200 + 24 = 224 px.
        h += Utils.convertDpToPixel(12, MainApplication.instance!!.applicationContext)

        mSlidingLayout?.panelHeight = h

        // The camera is re-centred because the map area left above the panel has changed.
        newCameraCenter()
    }

    fun setPanelState(state: PanelState) {
        mSlidingLayout?.panelState = state
    }

    fun getPanelState(): PanelState? {
        return mSlidingLayout?.panelState
    }

    private fun goneProgressBar() {
        bottomsheetProgress?.visibility = View.GONE
    }
}
