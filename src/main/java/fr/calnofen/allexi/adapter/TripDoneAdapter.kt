/*
 * Shows a paged list of bookings in a RecyclerView: finished trips, or upcoming ones when coming
 * is true. Each row can expand from a cover card into a detail card. The hosting fragment feeds
 * rows through addItem, addAll, removeItem and clearData, and a null entry in mList is a loading
 * row that getItemViewType maps to the progress holder. A scroll listener set up in init asks the
 * OnLoadMoreListener for the next page, then stays quiet until setLoaded is called.
 * ViewHolder.bindTripDone fills both cards from one Booking, and onClick sends each button to the
 * trip, command or coming-trip fragment, reading the booking at the row's current adapter
 * position.
 */
package fr.calnofen.allexi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.welremex.tessa.demo.R

import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.main.dialog.TripDetailsDialogHelper
import fr.calnofen.allexi.main.tripFragment.TripComingFragment
import fr.calnofen.allexi.main.tripFragment.TripFragment
import fr.calnofen.allexi.model.Spe.Value
import fr.calnofen.allexi.model.TripList.Booking
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.TripUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import java.text.DecimalFormat

/**
 * RecyclerView adapter for displaying a list of completed trips with an expandable detail view,
 * infinite scrolling pagination, and interactive actions like "Replay", "Note", and "Receipt".
 *
 * This adapter handles two view types:
 * - [VIEW_ITEM]: Normal trip card.
 * - [VIEW_PROG]: Progress bar used during infinite scrolling while loading more trips.
 *
 * @param mFragment The Fragment hosting this adapter (used for context, string resources, and dialogs).
 * @param recyclerView The RecyclerView this adapter is attached to (used to setup scroll listeners).
 * @param coming Courses à venir (TripAdapter) : annuler, modifier et suivre à la place de noter
 * et recommander.
 */
@Suppress("LocalVariableName")
open class TripDoneAdapter(
    private val mFragment: Fragment,
    private val recyclerView: RecyclerView?,
    private val coming: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Guards against asking for the same page twice: set after onLoadMore fires, cleared only by
     * setLoaded once the fragment has added the page.
     */
    private var loading = false
    private var onLoadMoreListener: TripFragment.OnLoadMoreListener? = null
    /**
     * Refreshed on every scroll event from the layout manager; kept only between callbacks, not
     * read elsewhere.
     */
    private var totalItemCount = 0
    private var lastVisibleItem = 0
    /**
     * How many rows before the end trigger the next page; with 20 items, scrolling until row 15 is
     * the last visible gives 20 <= 15 + 5, so loading starts.
     */
    private val visibleThreshold = 5
    /**
     * Null entries are progress placeholders rather than trips; every other entry is a Booking
     * that the ViewHolder binds.
     */
    protected val mList: MutableList<Booking?> = ArrayList<Booking?>()
    /**
     * Adapter position of the single expanded row, or -1 when every row shows its cover; at most
     * one row is expanded at a time.
     */
    private var expandedPosition = -1

    init {
        // The listener is only installed for a LinearLayoutManager, because it needs
        // findLastVisibleItemPosition; with another manager or a null RecyclerView, paging never
        // triggers on its own.
        if (recyclerView != null && recyclerView.layoutManager is LinearLayoutManager) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = linearLayoutManager.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    // Request the next page once at least 10 items are shown and the end is near
                    if (!loading && totalItemCount >= 10 && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        // The flag is raised right after the callback, so later scroll events do
                        // nothing until setLoaded resets it.
                        onLoadMoreListener?.onLoadMore()
                        loading = true
                    }
                }
            })
        }
    }

    /**
     * Sets the listener for loading more items.
     *
     * @param onLoadMoreListener The listener notified when more items are needed.
     */
    fun setOnLoadMoreListener(onLoadMoreListener: TripFragment.OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * ViewHolder for displaying a single completed trip row.
     * Uses a dual-view approach where either the "cover" (collapsed) or the "detail" (expanded)
     * view is visible based on the expansion state.
     *
     * @param itemView The inflated row layout.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Both cards live in the same row layout; bindTripDone shows exactly one of them, based on
         * expandedPosition.
         */
        private val layoutTripCover: ConstraintLayout
        private val layoutTripDetail: ConstraintLayout

        private val detailsBtn: TextView
        private val layoutStateCover: LinearLayout
        private val taxi: TextView
        private val updateBtn: TextView
        private val cancelBtn: TextView
        private val followBtn: TextView
        private val constraints: TextView
        private val luggages: TextView
        private val noteBtn: TextView
        private val replayBtn: TextView
        private val receiptBtn: TextView
        private val comment: TextView
        private val detailState: TextView
        private val date: TextView
        private val from: TextView
        private val to: TextView
        private val reference: TextView
        private val detailReference: TextView
        private val passengers: TextView
        private val vehicleTxt: TextView
        private val vehicleImg: ImageView
        private val vehicleLayout: LinearLayout
        private val paymentMethodGroup: Group
        private val paymentMethodTxt: TextView
        private val paymentMethodImg: ImageView
        private val price: TextView
        private val detailFrom: TextView
        private val detailTo: TextView
        private val detaildate: TextView
        private val detailHeader: LinearLayout
        private val imgPaymentCover: ImageView
        private val dividerCover: FrameLayout
        private val dividerDetail: FrameLayout
        /**
         * Looked up as nullable, unlike the other views, but bindTripDone dereferences it with !!,
         * so every row layout is expected to contain it.
         */
        private val codePromoChip: TextView?

        init {
            // Cover Layout
            layoutTripCover = itemView.findViewById<ConstraintLayout>(R.id.layout_trip_cover)
            date = layoutTripCover.findViewById<TextView>(R.id.date)
            from = layoutTripCover.findViewById<TextView>(R.id.from)
            to = layoutTripCover.findViewById<TextView>(R.id.to)
            reference = layoutTripCover.findViewById<TextView>(R.id.reference)
            layoutStateCover = layoutTripCover.findViewById<LinearLayout>(R.id.layout_state_cover)
            dividerCover = layoutTripCover.findViewById<FrameLayout>(R.id.divider_cover)
            imgPaymentCover = layoutTripCover.findViewById<ImageView>(R.id.img_payment_cover)

            // Details Layout
            layoutTripDetail = itemView.findViewById<ConstraintLayout>(R.id.layout_trip_detail)
            detailsBtn = layoutTripDetail.findViewById<TextView>(R.id.details)
            updateBtn = layoutTripDetail.findViewById<TextView>(R.id.update)
            cancelBtn = layoutTripDetail.findViewById<TextView>(R.id.cancel)
            followBtn = layoutTripDetail.findViewById<TextView>(R.id.follow)
            noteBtn = layoutTripDetail.findViewById<TextView>(R.id.note)
            replayBtn = layoutTripDetail.findViewById<TextView>(R.id.replay)
            receiptBtn = layoutTripDetail.findViewById<TextView>(R.id.receipt)
            detailState = layoutTripDetail.findViewById<TextView>(R.id.detail_state)
            detailFrom = layoutTripDetail.findViewById<TextView>(R.id.detail_from)
            detailTo = layoutTripDetail.findViewById<TextView>(R.id.detail_to)
            detailReference = layoutTripDetail.findViewById<TextView>(R.id.detail_reference)
            detailHeader = layoutTripDetail.findViewById<LinearLayout>(R.id.detail_header)
            detaildate = layoutTripDetail.findViewById<TextView>(R.id.detail_date)
            dividerDetail = layoutTripDetail.findViewById<FrameLayout>(R.id.divider_details)
            taxi = layoutTripDetail.findViewById<TextView>(R.id.taxi)
            luggages = layoutTripDetail.findViewById<TextView>(R.id.luggages)
            price = layoutTripDetail.findViewById<TextView>(R.id.price)
            passengers = layoutTripDetail.findViewById<TextView>(R.id.passengers)
            vehicleTxt = layoutTripDetail.findViewById<TextView>(R.id.vehicle_txt)
            vehicleImg = layoutTripDetail.findViewById<ImageView>(R.id.vehicle_img)
            vehicleLayout = layoutTripDetail.findViewById<LinearLayout>(R.id.vehicle_layout)
            constraints = layoutTripDetail.findViewById<TextView>(R.id.constraints)
            comment = layoutTripDetail.findViewById<TextView>(R.id.comment)
            paymentMethodGroup = layoutTripDetail.findViewById<Group>(R.id.payment_method_group)
            paymentMethodTxt = layoutTripDetail.findViewById<TextView>(R.id.payment_method)
            paymentMethodImg = layoutTripDetail.findViewById<ImageView>(R.id.payment_method_img)
            codePromoChip = layoutTripDetail.findViewById<TextView?>(R.id.codepromo_chip)
            replayBtn.setOnClickListener(this)
            noteBtn.setOnClickListener(this)
            detailsBtn.setOnClickListener(this)
            receiptBtn.setOnClickListener(this)
            cancelBtn.setOnClickListener(this)
            updateBtn.setOnClickListener(this)
            followBtn.setOnClickListener(this)
            layoutTripDetail.setOnClickListener(this)
            layoutTripCover.setOnClickListener(this)
        }

        // OnClickListeners
        override fun onClick(v: View) {
            // Only the note and receipt branches assign it; the other branches read mList
            // directly.
            val booking: Booking?
            when (v.id) {
                R.id.layout_trip_cover -> {
                    // notifyItemChanged only schedules a rebind, and by then expandedPosition
                    // already holds the new row, so the old row rebinds with its cover shown.
                    if (expandedPosition >= 0) {
                        notifyItemChanged(expandedPosition)
                    }
                    expandedPosition = getBindingAdapterPosition()
                    notifyItemChanged(expandedPosition)
                }

                // Clicking the open detail card collapses it; only this row is refreshed, since no
                // other row can be expanded.
                R.id.layout_trip_detail -> {
                    expandedPosition = -1
                    notifyItemChanged(getBindingAdapterPosition())
                }

                // Reordering is only offered when the stored app_state is 0; any other value shows
                // the error_still_in_order snackbar instead.
                R.id.replay -> if (BaseActivity.mPreferences.getInt("app_state", 0) == 0) {
                    val mBuilder =
                        MaterialAlertDialogBuilder(ContextThemeWrapper(mFragment.requireContext(), R.style.AlertDialogMaterialTheme))
                    val inflater =
                        mFragment.requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val view = inflater.inflate(R.layout.dialog_order_again, null)
                    mBuilder.setView(view)
                    val dialog: AlertDialog = mBuilder.create()
                    dialog.show()
                    // Both dialog buttons switch to the order screen first, then configure it and
                    // load the booking. The position is read when the button is pressed, not when
                    // the dialog opens.
                    view.findViewById<View?>(R.id.button_order_now).setOnClickListener(View.OnClickListener { view: View? ->
                        Variables.BASE_ACTIVITY.commandSwitch()
                        CommandFragment.getInstance().orderAgainUI(false)
                        CommandFragment.getInstance().setDataFromTripModel(
                            mList.get(getBindingAdapterPosition())!!
                        )
                        dialog.dismiss()
                    })
                    view.findViewById<View?>(R.id.button_order_later).setOnClickListener(View.OnClickListener { view: View? ->
                        Variables.BASE_ACTIVITY.commandSwitch()
                        // The only difference from the order-now button is the true flag passed to
                        // orderAgainUI.
                        CommandFragment.getInstance().orderAgainUI(true)
                        CommandFragment.getInstance().setDataFromTripModel(
                            mList.get(getBindingAdapterPosition())!!
                        )
                        dialog.dismiss()
                    })
                } else {
                    // The snackbar is skipped when the fragment has no view, for example when it
                    // is not currently displayed.
                    if (mFragment.getView() != null) {
                        val parentLayout: View = Variables.BASE_ACTIVITY.findViewById<View>(android.R.id.content)
                        SnackBar(parentLayout).show(mFragment.getString(R.string.error_still_in_order), Snackbar.LENGTH_LONG)
                    }
                }

                R.id.note -> {
                    booking = mList.get(getBindingAdapterPosition())
                    // Rows without an id get no rating dialog; the dialog receives the stored
                    // rating and comment so it can prefill them.
                    if (booking?.id != null) {
                        TripFragment.getInstance().createRatingDialog(
                            mList.get(getBindingAdapterPosition())!!.id.toString(),
                            mList.get(getBindingAdapterPosition())!!.rating,
                            mList.get(getBindingAdapterPosition())!!.ratingComment
                        )
                    }
                }

                R.id.receipt -> {
                    booking = mList.get(getBindingAdapterPosition())
                    if (booking?.id != null) {
                        // The trip id is stored on the fragment before the permission check
                        // starts, so the two calls must stay in this order.
                        TripFragment.getInstance().setTripId(
                            mList.get(getBindingAdapterPosition())!!.id.toString()
                        )
                        TripFragment.getInstance().verifyStoragePermissions()
                    }
                }
                R.id.details -> showTripDetailsDialog()
                // Only coming rows show the cancel button, which is why the host can be cast to
                // TripComingFragment. The position goes along with the id so the fragment can tell
                // which row is affected.
                R.id.cancel -> MaterialAlertDialogBuilder(ContextThemeWrapper(mFragment.requireContext(), R.style.AlertDialogMaterialTheme))
                    .setTitle(R.string.cancel_trip)
                    .setMessage(R.string.cancel_trip_confirm)
                    .setPositiveButton(R.string.yes) { dialog, _ ->
                        val position = getBindingAdapterPosition()
                        (mFragment as TripComingFragment).cancelTrip(mList.get(position)!!.id.toString(), position)
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .show()
                // Switches to the order screen in update mode and loads it with this booking's
                // data.
                R.id.update -> {
                    Variables.BASE_ACTIVITY.commandSwitch()
                    CommandFragment.getInstance().orderUpdateUI()
                    CommandFragment.getInstance().setDataFromTripModel(mList.get(getBindingAdapterPosition())!!)
                }
                // The followed trip becomes the current one, whose states the order screen shows.
                R.id.follow -> {
                    val id = mList.get(getBindingAdapterPosition())!!.id.toString()
                    // The id is saved under current_trip before switching screens, and the same id
                    // is passed to followTrip.
                    BaseActivity.mPreferences.edit().putString("current_trip", id).apply()
                    Variables.BASE_ACTIVITY.followSwitch()
                    CommandFragment.getInstance().followTrip(id, false)
                }
            }
        }

        /**
         * Fills both the cover and the detail card for one trip, then decides which card is
         * visible. Every view is set in both directions (shown or hidden, text set or cleared)
         * because holders are recycled between trips.
         */
        fun bindTripDone(trip: Booking, mFragment: Fragment) {
            // Booking time is preferred, then call time; with neither, a fixed French placeholder
            // is shown.
            val date = if (trip.bookingDatetime != null) {
                Utils.strDateToRealStrDate(trip.bookingDatetime!!)
            } else if (trip.callDatetime != null) {
                Utils.strDateToRealStrDate(trip.callDatetime!!)
            } else "Date indisponible"
            this.date.setText(date)
            // Builds the pickup address from number, street, zipcode and city, skipping zipcode or
            // city if already contained. For example 12, rue Haute, 75001, Paris gives "12 rue
            // Haute, 75001 Paris".
            var textFrom = ""
            if (trip.number != null) {
                textFrom += trip.number
            }
            if (trip.street != null) {
                textFrom = "$textFrom ${trip.street}"
            }
            if (trip.zipcode != null) {
                if (!textFrom.contains(trip.zipcode!!)) {
                    textFrom = "$textFrom, ${trip.zipcode}"
                }
            }
            if (trip.city != null) {
                if (!textFrom.contains(trip.city!!)) {
                    textFrom = "$textFrom ${trip.city}"
                }
            }
            from.setText(textFrom)
            detailFrom.setText(textFrom)
            detailReference.text = trip.axygestId
            detaildate.setText(date)
            // ButtonsStates: a coming trip is cancelled at any state, edited before a taxi is
            // assigned (status 5) and followed from then on.
            val status = trip.bookingStatus ?: 0
            cancelBtn.visibility = if (coming) View.VISIBLE else View.GONE
            followBtn.visibility = if (coming && status >= 5) View.VISIBLE else View.GONE
            updateBtn.visibility = if (coming && status < 5) View.VISIBLE else View.GONE
            noteBtn.visibility = if (coming) View.GONE else View.VISIBLE
            replayBtn.visibility = if (coming) View.GONE else View.VISIBLE
            // trip done
            val destination = trip.destination ?: itemView.context.getString(R.string.no_destination)
            to.text = destination
            detailTo.text = destination
            val textReference: String
            val textState: String
            val textStateColor: Int
            val backgroundStateColor: Int
            // These overlay backgrounds are reset on every bind, so a recycled row does not keep
            // the previous trip's state colour when the branch below sets none, as for status 10
            // or unknown states.
            layoutStateCover.background = ThemeUtils.getOverlay(itemView.context, 8F)
            detailHeader.background = ThemeUtils.getOverlay(itemView.context, 8F)
            this.date.background = ThemeUtils.getOverlay(itemView.context, 16F)
            imgPaymentCover.background = ThemeUtils.getOverlay(itemView.context, 16F)
            // A missing status shows the unavailable text in the theme's on-background colour,
            // with no coloured header.
            if (trip.bookingStatus == null) {
                textReference = mFragment.getString(R.string.state_unavailable)
                textStateColor = ContextCompat.getColor(
                    mFragment.requireContext(), ThemeUtils.getAttrColor(itemView.context, R.attr.colorOnBackground)
                )
                detailState.setText(mFragment.getString(R.string.trip_str_unavailable))
                reference.text = textReference
            } else {
                when (trip.bookingStatus) {
                    // Statuses 0, 11 and 12 differ only by label; all three use the state_11
                    // background with white text.
                    0 -> {
                        textReference = mFragment.getString(R.string.state_0)
                        textState = mFragment.getString(R.string.state_0)
                        backgroundStateColor = ContextCompat.getColor(mFragment.requireContext(), R.color.state_11)
                        textStateColor = ContextCompat.getColor(mFragment.requireContext(), R.color.white)
                        layoutStateCover.setBackgroundColor(backgroundStateColor)
                        detailState.setText(mFragment.getString(R.string.trip_str, textState))
                        reference.text = textReference
                        detailHeader.setBackgroundColor(backgroundStateColor)
                    }

                    11 -> {
                        textReference = mFragment.getString(R.string.state_11)
                        textState = mFragment.getString(R.string.state_11)
                        backgroundStateColor = ContextCompat.getColor(mFragment.requireContext(), R.color.state_11)
                        textStateColor = ContextCompat.getColor(mFragment.requireContext(), R.color.white)
                        layoutStateCover.setBackgroundColor(backgroundStateColor)
                        detailState.setText(mFragment.getString(R.string.trip_str, textState))
                        reference.text = textReference
                        detailHeader.setBackgroundColor(backgroundStateColor)
                    }

                    12 -> {
                        textReference = mFragment.getString(R.string.state_12)
                        textState = mFragment.getString(R.string.state_12)
                        backgroundStateColor = ContextCompat.getColor(mFragment.requireContext(), R.color.state_11)
                        textStateColor = ContextCompat.getColor(mFragment.requireContext(), R.color.white)
                        layoutStateCover.setBackgroundColor(backgroundStateColor)
                        detailState.setText(mFragment.getString(R.string.trip_str, textState))
                        reference.text = textReference
                        detailHeader.setBackgroundColor(backgroundStateColor)
                    }

                    // Coming trips: the labels and colours of DuplicateTripDialog.
                    1, 2, 5, 6, 7, 8, 9 -> {
                        val (label, color) = COMING_STATES.getValue(trip.bookingStatus!!)
                        textReference = mFragment.getString(label)
                        backgroundStateColor = ContextCompat.getColor(mFragment.requireContext(), color)
                        textStateColor = ContextCompat.getColor(mFragment.requireContext(),
                            if (trip.bookingStatus!! >= 8) R.color.white else R.color.dark_text)
                        layoutStateCover.setBackgroundColor(backgroundStateColor)
                        detailState.setText(mFragment.getString(R.string.trip_str, textReference))
                        reference.text = textReference
                        detailHeader.setBackgroundColor(backgroundStateColor)
                    }

                    // Status 10 sets only texts and colours; the headers keep the overlay
                    // backgrounds applied earlier in this method.
                    10 -> {
                        textReference = mFragment.getString(R.string.state_10)
                        textState = mFragment.getString(R.string.state_10)
                        textStateColor = ContextCompat.getColor(
                            mFragment.requireContext(),
                            ThemeUtils.getAttrColor(itemView.context, R.attr.colorOnBackground)
                        )
                        detailState.setText(mFragment.getString(R.string.trip_str, textState))
                        reference.text = textReference
                    }

                    else -> {
                        textReference = mFragment.getString(R.string.state_unavailable)
                        textStateColor = ContextCompat.getColor(
                            mFragment.requireContext(), ThemeUtils.getAttrColor(itemView.context, R.attr.colorOnBackground)
                        )
                        detailState.setText(mFragment.getString(R.string.trip_str_unavailable))
                        reference.text = textReference
                    }
                }
            }
            // Every branch above assigns textStateColor, and it is applied here to texts and
            // dividers of both cards.
            detailState.setTextColor(textStateColor)
            reference.setTextColor(textStateColor)
            detailReference.setTextColor(textStateColor)
            detaildate.setTextColor(textStateColor)
            dividerCover.setBackgroundColor(textStateColor)
            dividerDetail.setBackgroundColor(textStateColor)
            // An empty value or the literal text "null" is treated like a missing driver code, and
            // the taxi line is hidden.
            if (trip.driverCode == null || trip.driverCode == "" || trip.driverCode == "null") {
                taxi.visibility = View.GONE
            } else {
                taxi.visibility = View.VISIBLE
                taxi.text = mFragment.getString(R.string.handled, trip.driverCode)
            }
            luggages.visibility = View.GONE
            var speFullName: CharSequence = ""
            val speGroups = StringBuilder(speFullName)
            var mPassenger: Value? = null
            var mVehicle: Value? = null
            var mPayment: Value? = null
            // Each specific id is looked up in all four categories. For passenger, vehicle and
            // payment the last match in the array wins, while every matching other-category label
            // is appended with a trailing ", ".
            for (speId in trip.arraySpecificIds) {
                if (speId != "") {
                    // A non-numeric id makes the first toInt throw, so that id is logged and
                    // skipped for every category, and the loop continues with the next one.
                    try {
                        val mValuePassenger = ConfigData.getPassengerSpeFromId(speId.toInt())
                        if (mValuePassenger != null) {
                            mPassenger = mValuePassenger
                        }
                        val mValueVehicle = ConfigData.getVehicleSpeFromId(speId.toInt())
                        if (mValueVehicle != null) {
                            mVehicle = mValueVehicle
                        }
                        val mValuePayment = ConfigData.getPaymentSpeFromId(speId.toInt())
                        if (mValuePayment != null) {
                            mPayment = mValuePayment
                        }
                        val mValueAutre = ConfigData.getAutreSpeFromId(speId.toInt())
                        if (mValueAutre != null) {
                            speGroups.append("${mValueAutre.label}, ")
                        }
                    } catch (e: Exception) {
                        Utils.loge("TripDoneAdapter", "Impossible de caster l'id de la spécificité en int")
                    }
                }
            }
            if (mPassenger != null) {
                passengers.visibility = View.VISIBLE
                passengers.text = mPassenger.label
            } else {
                passengers.visibility = View.GONE
                passengers.text = ""
            }
            if (mVehicle != null) {
                vehicleTxt.text = mVehicle.label
                val imgRes = Utils.getVehicleIconFromId(mVehicle.id)
                if (imgRes != 1) {
                    vehicleImg.setImageResource(imgRes)
                }
                vehicleLayout.visibility = View.VISIBLE
            } else {
                vehicleLayout.visibility = View.GONE
            }
            // Stays null without a payment specific, which also hides the price and receipt button
            // below.
            var optionId: Int? = null
            if (mPayment != null) {
                paymentMethodGroup.visibility = View.VISIBLE
                paymentMethodTxt.text = mPayment.label
                optionId = mPayment.id
                val imgRes = Utils.getImgPaymentFromPaymentMethod(optionId)
                // A result of -1 means no icon for this payment option; the images are then left
                // unchanged and the cover icon keeps its previous visibility.
                if (imgRes != -1) {
                    paymentMethodImg.setImageResource(imgRes)
                    imgPaymentCover.setImageResource(imgRes)
                    imgPaymentCover.visibility = View.VISIBLE
                }
            } else {
                paymentMethodGroup.visibility = View.GONE
                imgPaymentCover.visibility = View.GONE
            }
            // Price and receipt button share one condition: a positive price and payment option id
            // CB_IN_APP. For example 12.5 is formatted as "12.50" and then becomes "12,50". The replace
            // only acts when the locale's formatter emitted a dot.
            if (trip.price != null && trip.price!! > 0.0 && optionId != null && optionId == Variables.SPE.ID.PAYMENT.CB_IN_APP) {
                var textPrice = DecimalFormat("##.00").format(trip.price!!)
                textPrice = textPrice.replace('.', ',')
                price.text = mFragment.getString(R.string.price, textPrice)
                price.visibility = View.VISIBLE
                receiptBtn.visibility = View.VISIBLE
            } else {
                price.visibility = View.GONE
                receiptBtn.visibility = View.GONE
            }
            // Each label was appended with ", ", so the last two characters are trimmed: "A, B, "
            // becomes "A, B".
            if (speGroups.length > 0) {
                if (speGroups.length >= 2) {
                    speFullName = speGroups.substring(0, speGroups.length - 2)
                }
                constraints.text = speFullName
                constraints.visibility = View.VISIBLE
            } else {
                constraints.visibility = View.GONE
            }
            // parseCodePromo splits the trip message into a promo code and the remaining text; the
            // code goes into the chip and the rest into the comment.
            val (codePromo, cleanedMessage) = TripUtils.parseCodePromo(trip.message)
            if (codePromo != null) {
                codePromoChip!!.text = codePromo
                codePromoChip.visibility = View.VISIBLE
            } else {
                codePromoChip!!.text = null
                codePromoChip.visibility = View.GONE
            }
            // A message that is only whitespace after the promo code is removed counts as no
            // comment.
            if (cleanedMessage.isNullOrBlank()) {
                comment.visibility = View.GONE
                comment.text = ""
            } else {
                comment.visibility = View.VISIBLE
                comment.text = cleanedMessage
            }
            // Set Visibility of details
            if (getBindingAdapterPosition() == expandedPosition) {
                layoutTripDetail.visibility = View.VISIBLE
                layoutTripCover.visibility = View.GONE
            } else {
                layoutTripDetail.visibility = View.GONE
                layoutTripCover.visibility = View.VISIBLE
            }
        }

        /**
         * Builds a new dialog on each call and shows one row per timestamp the booking has, each
         * formatted like the card date.
         */
        private fun showTripDetailsDialog() {
            // Show floating window with trip details
            val helpDialog: TripDetailsDialogHelper = TripDetailsDialogHelper(mFragment.requireContext())
            Utils.logw("TripDoneAdapter", "Trip details dialog showed")
            helpDialog.cancelable = true
            helpDialog.closeIconClickListener {
                Utils.logw("TripDoneAdapter", "Trip details dialog closed")
            }
            // A null booking leaves every row in its default state, since each timestamp read is
            // null-safe.
            val booking = mList.get(getBindingAdapterPosition())

            val datetime1 = booking?.callDatetime
            if (datetime1 != null) {
                helpDialog.state1Layout.visibility = View.VISIBLE
                helpDialog.state1Date.setText(Utils.strDateToRealStrDate(datetime1))
            }

            val datetime2 = booking?.confirmedDatetime
            if (datetime2 != null) {
                helpDialog.state2Layout.visibility = View.VISIBLE
                helpDialog.state2Date.setText(Utils.strDateToRealStrDate(datetime2))
            }

            val datetime6 = booking?.approachDatetime
            if (datetime6 != null) {
                helpDialog.state6Layout.visibility = View.VISIBLE
                helpDialog.state6Date.setText(Utils.strDateToRealStrDate(datetime6))
            }

            val datetime7 = booking?.imminentArrivalDatetime
            if (datetime7 != null) {
                helpDialog.state7Layout.visibility = View.VISIBLE
                helpDialog.state7Date.setText(Utils.strDateToRealStrDate(datetime7))
            }

            val datetime8 = booking?.onSiteDatetime
            if (datetime8 != null) {
                helpDialog.state8Layout.visibility = View.VISIBLE
                helpDialog.state8Date.setText(Utils.strDateToRealStrDate(datetime8))
            }

            val datetime9 = booking?.onBoardDatetime
            if (datetime9 != null) {
                helpDialog.state9Layout.visibility = View.VISIBLE
                helpDialog.state9Date.setText(Utils.strDateToRealStrDate(datetime9))
            }

            val datetime10 = booking?.droppedDatetime
            if (datetime10 != null) {
                helpDialog.state10Layout.visibility = View.VISIBLE
                helpDialog.state10Date.setText(Utils.strDateToRealStrDate(datetime10))
            }
            val alertDialog = helpDialog.create()
            alertDialog.show()
        }
    }

    /**
     * Row layout for trips, progress layout for placeholders; the progress holder type comes from
     * TripAdapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        if (viewType == VIEW_ITEM) {
            val v = LayoutInflater.from(mFragment.getContext()).inflate(R.layout.row_trip, parent, false)
            vh = ViewHolder(v)
        } else {
            val v = LayoutInflater.from(mFragment.getContext()).inflate(R.layout.progress_bar_recycler, parent, false)
            vh = TripAdapter.ProgressViewHolder(v)
        }
        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            // VIEW_ITEM is only returned for non-null entries, so the !! holds for any holder
            // created as ViewHolder.
            holder.bindTripDone(mList.get(position)!!, mFragment)
        } else if (holder is TripAdapter.ProgressViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
    }

    /**
     * Clears the list of completed trips and resets the expanded item position.
     */
    fun clearData() {
        // Reset before clearing, so a later first page does not open a row left expanded earlier.
        expandedPosition = -1
        val size = mList.size
        if (size > 0) {
            // Removes all entries in one call; the notification uses the size taken before
            // clearing.
            mList.subList(0, size).clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry is the loading placeholder added through addItem(null).
        return if (mList.get(position) != null) VIEW_ITEM else VIEW_PROG
    }

    /**
     * Appends a single trip (or a null progress placeholder) to the list and notifies the RecyclerView.
     *
     * @param trip The trip model to add.
     */
    fun addItem(trip: Booking?) {
        // The notification is posted, so it runs on a later turn of the UI thread rather than
        // inside a scroll or layout callback; without a RecyclerView nothing is notified.
        mList.add(trip)
        if (recyclerView != null) {
            recyclerView.post(Runnable { notifyItemInserted(mList.size - 1) })
        }
    }

    /**
     * Adds a single trip at a specific position and notifies the RecyclerView.
     *
     * @param pos The position to insert the trip.
     * @param trip The trip model to add.
     */
    fun addItem(pos: Int, trip: Booking) {
        mList.add(pos, trip)
        if (recyclerView != null) {
            // The position is captured now; if the list changes again before the post runs, it may
            // no longer match the inserted trip.
            recyclerView.post(Runnable { notifyItemInserted(pos) })
        }
    }

    /**
     * Appends a collection of trips to the end of the current list.
     *
     * @param trip The list of trip models to add.
     */
    fun addAll(trip: List<Booking>) {
        // Notifies a full refresh rather than a range insert, so every visible row is rebound.
        mList.addAll(trip)
        notifyDataSetChanged()
    }

    /**
     * Removes a trip from the adapter list.
     *
     * @param pos The position of the trip to remove.
     */
    fun removeItem(pos: Int) {
        mList.removeAt(pos)
        // expandedPosition is not changed here, so it still refers to the old index.
        notifyItemRemoved(pos)
    }

    /**
     * Resets the loading state when a new page of completed trips finishes loading.
     */
    fun setLoaded() {
        // Must be called after each page is added; until then the scroll listener never requests
        // another one.
        loading = false
    }

    companion object {
        /** Libellé et couleur des états d'une course à venir */
        private val COMING_STATES = mapOf(
            1 to (R.string.state_1 to R.color.state_1),
            2 to (R.string.state_2 to R.color.state_1),
            5 to (R.string.state_5 to R.color.state_5),
            6 to (R.string.state_6 to R.color.state_6),
            7 to (R.string.state_7 to R.color.state_7),
            8 to (R.string.state_8 to R.color.state_8),
            9 to (R.string.state_9 to R.color.state_9)
        )

        // view types
        private const val VIEW_ITEM = 1
        /**
         * Zero is the type for the null placeholder entries; any value other than VIEW_ITEM leads
         * onCreateViewHolder to the progress layout.
         */
        private const val VIEW_PROG = 0
    }
}
