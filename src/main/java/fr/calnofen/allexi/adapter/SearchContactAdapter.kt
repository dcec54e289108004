/*
 * Fills a RecyclerView with the postal addresses stored in the device contacts and, when a row is
 * tapped, geocodes that address and sends the first match's coordinates to GeocoderBridge. The
 * constructor reads the contacts only when the fragment has a context and activity and
 * READ_CONTACTS is granted (or the API is below 23); otherwise it hides the caller's progress view
 * and shows its layout. Rows live in a companion list shared by every instance, as do the click
 * listener and the last tapped address. Geocoding uses a callback on API 33 and later, and a
 * blocking call on a new thread before that.
 */
package fr.calnofen.allexi.adapter

import android.Manifest
import android.content.pm.PackageManager
import android.database.Cursor
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.welremex.tessa.demo.R

import fr.calnofen.allexi.components.geocoder.GeocoderBridge
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.main.search.SearchContactFragment
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Utils

import java.io.IOException

/**
 * mRessource is the row layout inflated for each holder; caller is the fragment whose mProgress
 * and mLayout views are switched while the contacts load.
 */
class SearchContactAdapter(private var mFragment: CommandFragment, caller: SearchContactFragment, private val mRessource: Int): RecyclerView.Adapter<SearchContactAdapter.ViewHolder?>() {

    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private var lastPosition = -1

    init {
        // Empties the rows an earlier adapter left in the shared list.
        mList.clear()
        // Both are checked first because the permission test calls requireContext, which throws
        // without a context.
        if(mFragment.context != null && mFragment.activity != null) {
            // Runtime permissions exist only from API 23, so older versions query the contacts
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mFragment.requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    getContacts(caller)
                } else {
                    // A failure while touching the caller's views is only logged, so construction
                    // still completes.
                    try {
                        caller.mProgress?.visibility = View.GONE
                        caller.mLayout?.visibility = View.VISIBLE
                    } catch(e: Exception) {
                        Utils.loge(TAG, "Une erreur est survenue lors de la construction de la vue")
                    }
                }
            } else
                getContacts(caller)
        } else {
            try {
                caller.mProgress?.visibility = View.GONE
                caller.mLayout?.visibility = View.VISIBLE
            } catch(e: Exception) {
                Utils.loge(TAG, "Une erreur est survenue lors de la construction de la vue")
            }
        }
    }

    /**
     * A tap on the row layout is forwarded with the favourite button as the icon view.
     */
    class ViewHolder(itemView: View, listener: OnItemClick) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        interface OnItemClick { fun onClick(caller: View, icone: View, position: Int) }

        var description: TextView = itemView.findViewById(R.id.desc)
        var descriptionMore: TextView = itemView.findViewById(R.id.desc_more)
        var favButton: ImageButton = itemView.findViewById(R.id.fav_button)
        var mLayout: View = itemView.findViewById(R.id.layout_autocomplete)

        init {
            // The listener goes into the companion field, so a click in any holder calls the
            // listener of the most recently created holder.
            mListener = listener
            mLayout.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is read when the click happens, not when the row was bound.
            mListener?.onClick(v, favButton, bindingAdapterPosition)
        }
    }

    private fun getContacts(caller: SearchContactFragment) {
        var phones: Cursor? = null

        try {
            // The query only runs when READ_CONTACTS is granted; otherwise the cursor stays null
            // and the empty layout is shown.
            if(ContextCompat.checkSelfPermission(mFragment.requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                // A null projection returns every column; the rows are postal data rows, so a
                // contact with two addresses gives two rows.
                phones = mFragment.context?.contentResolver?.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, null, null, null)

            if (phones == null) {
                caller.mProgress?.visibility = View.GONE
                caller.mLayout?.visibility = View.VISIBLE
            } else {
                caller.mProgress?.visibility = View.GONE
                // The layout becomes INVISIBLE whenever a cursor comes back, even if the cursor
                // has no rows.
                caller.mLayout?.visibility = View.INVISIBLE

                while (phones.moveToNext()) {
                    // getColumnIndex returns -1 for a missing column, and that case yields an
                    // empty string instead of an exception.
                    val addressColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1)
                    val address = if (addressColumn >= 0) phones.getString(addressColumn) else ""

                    val nameColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val name = if (nameColumn >= 0) phones.getString(nameColumn) else ""

                    val place = PlaceModel()
                    place.name = name
                    place.street = address

                    // Each row is announced as a separate insertion.
                    addItem(place)
                }
                phones.close()
            }
        } catch(e: Exception) {
            // Any failure while querying or reading puts the screen back to the visible layout
            // with no progress.
            caller.mProgress?.visibility = View.GONE
            caller.mLayout?.visibility = View.VISIBLE
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val beanClassForRecyclerView = mList[position]
        holder.description.text = beanClassForRecyclerView.name
        holder.descriptionMore.text = beanClassForRecyclerView.street
        // Contact rows never show the favourite button.
        holder.favButton.visibility = View.GONE

        setAnimation(holder.mLayout, position)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            // Because lastPosition only grows, after rows 0 to 7 have animated, scrolling back to
            // row 3 does not animate it again.
            viewToAnimate.startAnimation(AnimationUtils.loadAnimation(mFragment.context, R.anim.recycler_view_anim))
            lastPosition = position
        }
    }

    private fun processAddresses(addresses: List<Address>) {
        if (addresses.isEmpty()) {
            Utils.logw(TAG, "[GEOCODER] processAddresses from contact | Aucune adresse !")
        } else {
            // Only the first result is used; the geocoding calls ask for at most one.
            val location = addresses[0]

            Utils.logd(TAG, "[GEOCODER] processAddresses from contact | location = $location")

            // The match's latitude and longitude are wrapped in a new PlaceModel, and the result
            // goes to the fragment's mResultReceiver.
            GeocoderBridge.INSTANCE.getFromLocation(mFragment.requireContext(), mFragment.mResultReceiver, PlaceModel(location.latitude, location.longitude), CommandFragment.IS_SEARCHING_FROM, true, true)
        }
    }

    // Called when RecyclerView needs a new ViewHolder of the given type to represent an item
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mFragment.context).inflate(mRessource, parent, false)
        return ViewHolder(view, object : ViewHolder.OnItemClick {
            override fun onClick(caller: View, icone: View, position: Int) {
                // The tapped row's street is kept in the shared strAddress before geocoding
                // starts.
                strAddress = mList[position].street

                mFragment.setProgressVisible()
                mFragment.setSearchAddress(false, true)

                val geocoder = Geocoder(mFragment.requireContext())
                // The listener overload exists only from API 33; the older blocking call runs on
                // its own thread so that it stays off the main thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val locationListener = Geocoder.GeocodeListener { addresses ->
                        processAddresses(addresses)
                    }
                    geocoder.getFromLocationName(strAddress.toString(), 1, locationListener)
                } else {
                    Thread {
                        try {
                            // A null result becomes an empty list, so processAddresses logs a
                            // warning instead of failing.
                            processAddresses(geocoder.getFromLocationName(strAddress.toString(), 1) ?: emptyList())
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }.start()
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    companion object {
        private const val TAG = "SearchContactAdapter"
        /**
         * Kept in the companion object, so every adapter instance shares one list; each new
         * adapter empties it before reading the contacts.
         */
        private val mList: ArrayList<PlaceModel> = ArrayList()
        /**
         * Holds the street of the last tapped row for all instances.
         */
        var strAddress: String? = null
        var mListener: ViewHolder.OnItemClick? = null
    }

    /**
     * Appends to the shared list and notifies only the new index: with 3 rows, the new row is
     * inserted at index 3.
     */
    fun addItem(place: PlaceModel) {
        mList.add(place)
        notifyItemInserted(mList.size - 1)
    }
}
