/*
 * Shows the user's saved places in a RecyclerView, loaded from the local SQL database, and handles
 * taps on a row or on its favorite button. The place list and the click listener live in the
 * companion object, so all adapter instances share them, and building an adapter empties and
 * reloads that list. Each ViewHolder sends clicks to the shared listener, which looks the row up
 * by position in the shared list. A row tap passes the place to the fragment with
 * CommandFragment.IS_SEARCHING_FROM. Unfavoriting asks for confirmation, then sends a DELETE
 * request, and only a 204 reply removes the place from the database and the list.
 */
package fr.calnofen.allexi.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welremex.tessa.demo.R

import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.main.search.SearchFavoritesFragment
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import okhttp3.Response

class SearchFavoritesAdapter(private val mFragment: CommandFragment,
                             private val mCaller: SearchFavoritesFragment,
                             private val mRessource: Int) : RecyclerView.Adapter<SearchFavoritesAdapter.ViewHolder>() {

    /**
     * Highest position animated so far; it starts at -1 so that position 0 animates on its first
     * bind.
     */
    private var lastPosition = -1

    init {
        getFavFromDatabase()
    }

    companion object {
        /**
         * Shared by every adapter instance; a new adapter's init empties it before refilling it
         * from the database.
         */
        private val mList: ArrayList<PlaceModel> = arrayListOf()
        /**
         * Each ViewHolder overwrites this as it is created, so clicks from every row go through
         * the most recently assigned listener.
         */
        var mListener: ViewHolder.OnItemClick? = null
    }

    /**
     * Clears first, so a second call replaces the list rather than appending to it. With places
     * stored, the empty-state layout is hidden; with none, it is shown; the progress view is
     * hidden in both cases.
     */
    fun getFavFromDatabase() {
        val dbPlace = SqlDatabase.getInstance(mFragment.context).allPlaces
        clearData()

        if (dbPlace.size > 0) {
            mCaller.mLayout?.visibility = View.INVISIBLE
            mCaller.mProgress?.visibility = View.GONE
            addItems(dbPlace)

        } else {
            mCaller.mProgress?.visibility = View.GONE
            mCaller.mLayout?.visibility = View.VISIBLE
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val place = mList[position]

        holder.description.text = place.givenName
        var more = ""
        // The literal string "null" counts as missing for number and street. Example: number 12,
        // street Rue Haute, zip 75001 and city Paris give "12 Rue Haute, 75001 Paris".
        if (place.number?.isNotBlank() == true && place.number != "null") more = "${place.number} "
        if (place.street?.isNotBlank() == true && place.street != "null") more += place.street
        // Zip code and city are skipped when the text built so far already contains them, so a
        // street value that includes them does not repeat them.
        with (place.zipCode) {
            if (this != null && !more.contains(this)) more += ", $this"
        }
        with (place.city) {
            if (this != null && !more.contains(this)) more += " $this"
        }
        holder.descriptionMore.text = more

        if (place.isFaved) {
            holder.favButton.setImageResource(R.drawable.ic_favorite_24dp)
            holder.favButton.setColorFilter(ContextCompat.getColor(mFragment.requireContext(), R.color.colorAccent))
        } else {
            holder.favButton.setImageResource(R.drawable.ic_favorite_outline_24dp)
            holder.favButton.setColorFilter(ContextCompat.getColor(mFragment.requireContext(), R.color.grey))
        }

        setAnimation(holder.mLayout, position)
    }

    /**
     * lastPosition only grows, so scrolling back to earlier rows does not replay the animation.
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(mFragment.context, R.anim.recycler_view_anim)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(mFragment.context).inflate(mRessource, parent, false)
        // A new listener is built for each created holder, and each one replaces the shared
        // mListener. It tells the two click targets apart by the caller's id.
        val listener = object : ViewHolder.OnItemClick {
            override fun onClick(caller: View?, icone: View, position: Int) {
                // A place without a placeId can neither be selected nor unfavorited; a short toast
                // is shown instead.
                if (mList[position].placeId != null) {
                    // Click on layout
                    if (caller != null && caller.id == R.id.layout_autocomplete) {
                        Utils.loge("SearchFavoritesAdapter", mList[position].toString())
                        mFragment.setPlace(mList[position], CommandFragment.IS_SEARCHING_FROM)
                        mFragment.setSearchAddress(false, false)
                    }
                    // Clicked fav
                    else {
                        val dialogBuilder = MaterialAlertDialogBuilder(ContextThemeWrapper(mFragment.requireContext(), R.style.AlertDialogMaterialTheme))
                        dialogBuilder.setTitle(mFragment.getString(R.string.title_info))
                        dialogBuilder.setMessage(mFragment.getString(R.string.desc_popup_delete_fav))
                        // mList[position] is read when Yes is pressed, not when the dialog was
                        // opened.
                        dialogBuilder.setPositiveButton(mFragment.getString(R.string.yes)) { dialog, _ ->
                            removeFavorite(mList[position], icone, itemView)
                            dialog.dismiss()
                        }
                        dialogBuilder.setNegativeButton(mFragment.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                        val alert = dialogBuilder.create()
                        alert.show()
                    }

                } else {
                    Toast.makeText(mFragment.context, "Non disponible", Toast.LENGTH_SHORT).show()
                }
            }
        }
        return ViewHolder(itemView, listener)
    }


    override fun getItemCount(): Int {
        return mList.size
    }

    fun clearData() {
        val size: Int = mList.size
        if (size > 0) {
            // Clearing the subList empties the shared list in place, and a single range
            // notification then covers all removed rows.
            mList.subList(0, size).clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    fun addItem(place: PlaceModel) {
        mList.add(place)
        notifyItemInserted(mList.size - 1)
    }

    /**
     * Full refresh rather than a range insert; used for each database reload.
     */
    private fun addItems(places: MutableList<PlaceModel>) {
        mList.addAll(places)
        notifyDataSetChanged()
    }

    /**
     * pos must be a valid index, or removeAt throws.
     */
    fun removeItem(pos: Int) {
        mList.removeAt(pos)
        notifyItemRemoved(pos)
    }

    private fun removeFavorite(place: PlaceModel, icone: View, itemView: View?) {
        // The path uses the place's id, not its placeId. For example, id 42 gives the favorites
        // endpoint followed by "/42".
        val request = URL.FAVORITES.endpoint + "/" + place.id
        val mNetReq = Network.Builder.delete(request)
                .setTag(UrlTag.FAVORITES)
                .addHeaders("Authorization", "Basic ${Network.authStr}")
        Network.requestDelete(mNetReq as ANRequest.DeleteRequestBuilder).getAsOkHttpResponse(object : OkHttpResponseListener {
            override fun onResponse(response: Response) {
                // Only 204 counts as success. Any other code leaves the database, the icon and the
                // list unchanged and shows an error toast.
                if (response.code == 204) {
                    SqlDatabase.getInstance(Variables.BASE_ACTIVITY).deletePlace(place.id)
                    (icone as ImageButton).setImageResource(R.drawable.ic_favorite_outline_24dp)
                    (icone as ImageButton).setColorFilter(ContextCompat.getColor(mFragment.requireContext(), R.color.grey))
                    // The row is found again, as rows removed since the click moved it.
                    mList.indexOf(place).let { if (it >= 0) removeItem(it) }
                    itemView?.let {
                        Toast.makeText(Variables.BASE_ACTIVITY, it.context.getString(R.string.fav_deleted), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(Variables.BASE_ACTIVITY, "Une erreur est survenue", Toast.LENGTH_LONG).show()
                }
            }

            // A network failure shows the same error toast and changes nothing.
            override fun onError(anError: ANError) {
                Toast.makeText(Variables.BASE_ACTIVITY, "Une erreur est survenue", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Holds a row's views and forwards clicks from the whole row and from the favorite button area
     * to the shared listener.
     */
    class ViewHolder(itemView: View, listener: OnItemClick) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        lateinit var description: TextView
        lateinit var descriptionMore: TextView
        lateinit var favButton: ImageButton
        lateinit var mLayout: View
        private lateinit var favLayout: View

        init {
            // Replaces the shared companion listener with this holder's listener.
            mListener = listener
            description = itemView.findViewById(R.id.desc)
            descriptionMore = itemView.findViewById(R.id.desc_more)
            favButton = itemView.findViewById(R.id.fav_button)
            favLayout = itemView.findViewById(R.id.fav_button_layout)
            mLayout = itemView.findViewById(R.id.layout_autocomplete)
            mLayout.setOnClickListener(this)
            favLayout.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // A row being removed or not laid out yet has no position.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            // favButton is passed as the icon so removeFavorite can reset its image and tint. v
            // tells whether the row layout or the favorite area was clicked.
            mListener?.onClick(v, favButton, bindingAdapterPosition)
        }

        interface OnItemClick {
            fun onClick(caller: View?, icone: View, position: Int)
        }
    }
}
