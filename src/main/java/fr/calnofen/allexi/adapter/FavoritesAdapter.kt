/*
 * Lists saved favourite places for FavoritesFragment and lets the user delete one after a
 * confirmation dialog. reset() empties the list and reloads every place from SqlDatabase, hiding
 * the fragment's empty marker or calling its getFavorites when there are none, while addItem can
 * also write a new place to the database. The place list and the click listener live in the
 * companion object, so every instance of this adapter shares them. A tap on a row's delete button
 * goes through that shared listener to a dialog whose Yes button hands the place and its position
 * to the fragment's removeFavorite. Rows play an entry animation the first time a position beyond
 * the highest yet shown is bound.
 */
package fr.calnofen.allexi.adapter

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.main.FavoritesFragment
import fr.calnofen.allexi.model.PlaceModel

class FavoritesAdapter(private val mFragment: FavoritesFragment, private val mRessource: Int) : RecyclerView.Adapter<FavoritesAdapter.ViewHolder>() {

    /**
     * The fragment's context is read once, here at construction.
     */
    private val database: SqlDatabase = SqlDatabase.getInstance(mFragment.context)

    /**
     * Only the delete button is wired to clicks; the row itself has no click handler.
     */
    class ViewHolder(itemView: View, listener: OnItemClick) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var name: TextView = itemView.findViewById(R.id.name)
        var description: TextView = itemView.findViewById(R.id.desc)
        var descriptionMore: TextView = itemView.findViewById(R.id.desc_more)
        private val deleteFavLayout: ImageButton = itemView.findViewById(R.id.delete_favorite)
        var mLayout: View = itemView.findViewById(R.id.layout_autocomplete)

        interface OnItemClick {
            fun onClick(caller: View, position: Int)
        }

        init {
            deleteFavLayout.setOnClickListener(this)
            // This overwrites the shared companion listener, so the listener of the most recently
            // created holder handles delete taps for every holder.
            mListener = listener
        }

        override fun onClick(v: View) {
            mListener.onClick(v, bindingAdapterPosition)
        }
    }

    companion object {
        /**
         * Being in the companion, the list outlives any one adapter and is shared between
         * instances.
         */
        private val mList = ArrayList<PlaceModel>()
        lateinit var mListener: ViewHolder.OnItemClick
    }

    /**
     * Clearing first keeps a reload from duplicating rows; places are then re-added with
     * intoDatabase false so they are not written to the database again.
     */
    fun reset() {
        clearData()
        // Load the favorites from the database
        val favorites = database.allPlaces

        if (favorites.size > 0) {
            // Remove the empty marker
            if (mFragment.noFavs != null)
                mFragment.noFavs?.visibility = View.GONE

            // Add items from the database
            for (place in favorites)
                addItem(place, false)
        } else {
            // No favorites to display
            mFragment.getFavorites()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = mList[position]
        holder.name.text = model.givenName
        var desc = ""
        // Blank values and the literal text "null" are both skipped; number "12" with street "Main
        // St" gives "12 Main St", and a null number gives just "Main St".
        if (!model.number.isNullOrBlank() && model.number != "null")
            desc += model.number + " "
        if (!model.street.isNullOrBlank() && model.street != "null")
            desc += model.street
        holder.description.text = desc
        holder.descriptionMore.text = model.city

        setAnimation(holder.mLayout, position)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // lastPosition only grows, so after binding 0, 1 and 2, rebinding 1 does not animate
        // again; clearData does not lower it, so after a reset rows up to the old maximum do not
        // animate.
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(mFragment.context, R.anim.recycler_view_anim)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rowView = LayoutInflater.from(mFragment.context).inflate(mRessource, parent, false)

        // The local class captures mFragment and the shared list; requireContext throws if the
        // fragment is detached when the button is tapped.
        class OnItemClick : ViewHolder.OnItemClick {

            override fun onClick(caller: View, position: Int) {
                val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(mFragment.requireContext(), R.style.AlertDialogMaterialTheme))
                builder.setTitle(mFragment.getString(R.string.title_info))
                builder.setMessage(mFragment.getString(R.string.desc_popup_delete_fav))

                // The place is looked up by the position passed in with the tap; removing the row
                // is left to the fragment.
                builder.setPositiveButton(mFragment.getString(R.string.yes)) { dialog: DialogInterface?, _: Int ->
                    mFragment.removeFavorite(mList[position], position)
                    dialog?.dismiss()
                }

                builder.setNegativeButton(mFragment.getString(R.string.cancel)) { dialog: DialogInterface?, _: Int ->
                    dialog?.dismiss()
                }

                val dialog = builder.create()
                dialog.show()
            }
        }

        return ViewHolder(rowView, OnItemClick())
    }

    override fun getItemCount(): Int = mList.size

    /**
     * notifyItemInserted uses the new last index, e.g. a list of 3 becomes 4 and reports an insert
     * at 3.
     */
    fun addItem(place: PlaceModel, intoDatabase: Boolean) {
        if (intoDatabase)
            database.addPlace(place)
        mList.add(place)
        notifyItemInserted(mList.size - 1)
    }

    fun removeItem(pos: Int) {
        mList.removeAt(pos)
        notifyItemRemoved(pos)
    }

    /**
     * The size is saved before clearing so the removal notice covers all old rows; an empty list
     * sends no notice.
     */
    fun clearData() {
        val size = mList.size
        if (size > 0) {
            mList.subList(0, size).clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    /**
     * Starting at -1 lets position 0 count as new on the first bind.
     */
    private var lastPosition = -1
}
