/*
 * Shows nearby places with their distance in metres, and a tap on a row hands that place to the
 * MorePrecisionInterface's onFinish. addItems appends the places that PlaceUtils.filterPlaces
 * keeps, sort orders them by distance, and clearData empties them. The list lives in the companion
 * object, so every instance shares it and it survives the adapter being recreated.
 */
package fr.calnofen.allexi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.PlaceUtils
import java.text.DecimalFormat

class PlacesAroundAdapter(private val context: Context, private val morePrecision: MorePrecisionDialog.MorePrecisionInterface?, private val resource: Int) : RecyclerView.Adapter<PlacesAroundAdapter.ViewHolder>() {
    /**
     * Each holder keeps the listener given at construction, and only the mLayout area reacts to
     * taps.
     */
    class ViewHolder(itemView: View, private val listener: OnItemClick) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var description: TextView = itemView.findViewById(R.id.desc)
        internal var descriptionMore: TextView = itemView.findViewById(R.id.desc_more)
        var distance: TextView = itemView.findViewById(R.id.distance)
        internal var mLayout: View = itemView.findViewById(R.id.layout_autocomplete)

        interface OnItemClick {
            fun onClick(caller: View, position: Int)
        }

        init {
            mLayout.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // A row being removed or not laid out yet has no position.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            listener.onClick(v, bindingAdapterPosition)
        }
    }

    companion object {
        private val mList = ArrayList<PlaceModel>()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = mList[position]
        holder.description.text = model.name
        // Falls back to the city when the street is null, empty, or the literal text "null".
        holder.descriptionMore.text = if (!model.street.isNullOrEmpty() && model.street != "null") model.street else model.city
        // The "#" pattern prints no decimals and rounds, so a distance of 123.6 shows as "124m".
        holder.distance.text = String.format("%sm", DecimalFormat("#").format(model.distance))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rowView = LayoutInflater.from(context).inflate(resource, parent, false)

        class OnItemClick : ViewHolder.OnItemClick {
            override fun onClick(caller: View, position: Int) {
                val model = mList[position]
                // With a null morePrecision a tap does nothing; the second argument is always null
                // here.
                morePrecision?.onFinish(model, null)
            }
        }

        return ViewHolder(rowView, OnItemClick())
    }

    override fun getItemCount(): Int = mList.size

    /**
     * Places are appended without clearing, so callers wanting a fresh list call clearData first;
     * every row is then redrawn.
     */
    fun addItems(places: ArrayList<PlaceModel>) {
        mList.addAll(PlaceUtils.filterPlaces(places))
        notifyDataSetChanged()
    }

    fun clearData() {
        val size = mList.size
        if (size > 0) {
            mList.subList(0, size).clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    fun sort() {
        // Sorts ascending by distance; the !! throws if any place has a null distance, so every
        // place needs one before sort is called.
        mList.sortBy { it.distance!! }
        notifyDataSetChanged()
    }
}
