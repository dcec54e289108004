/*
 * Shows a list of titled star ratings and stores each star change back into the matching
 * RatingModel in this adapter's own list. Rows are added one at a time through addItem. Star
 * changes go from a holder through the companion mListener to a callback that writes the rating by
 * adapter position. Binding a row that already has a nonzero rating relabels and disables the send
 * button passed in by the caller.
 */
package fr.calnofen.allexi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welremex.tessa.demo.R

import fr.calnofen.allexi.model.RatingModel

@Suppress("unused")
class RatingAdapter(private val context: Context, private val ressource: Int, private val sendButton: Button) : RecyclerView.Adapter<RatingAdapter.ViewHolder>() {
    private val mList: ArrayList<RatingModel> = ArrayList()

    class ViewHolder(itemView: View, listener: OnRatingChanged) : RecyclerView.ViewHolder(itemView), RatingBar.OnRatingBarChangeListener {
        var mTitle: TextView? = null
        var mRatingBar: RatingBar? = null

        interface OnRatingChanged {
            fun onRatinChanged(ratingBar: RatingBar, rating: Float, position: Int)
        }

        init {
            // Every new holder overwrites this companion field, so the listener in use is the one
            // from the holder created last by any RatingAdapter.
            mListener = listener
            mTitle = itemView.findViewById(R.id.rating_name)
            mRatingBar = itemView.findViewById(R.id.ratingBar)
            mRatingBar?.setOnRatingBarChangeListener(this)
        }

        // fromUser is ignored, so ratings set from code during binding are reported and stored the
        // same way as user touches.
        override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
            if(mListener != null)
                mListener!!.onRatinChanged(ratingBar, rating, bindingAdapterPosition)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ratingModel = mList[position]
        holder.mTitle?.text = ratingModel.title
        // Zero means not rated yet. The else branch resets a recycled bar but leaves the send
        // button as an earlier row left it.
        if(ratingModel.rating != 0F) {
            holder.mRatingBar?.rating = ratingModel.rating
            sendButton.setText(R.string.already_rated)
            sendButton.isEnabled = false
        } else {
            holder.mRatingBar?.rating = 0F
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(ressource, parent, false)
        return ViewHolder(view, object : ViewHolder.OnRatingChanged {
            override fun onRatinChanged(ratingBar: RatingBar, rating: Float, position: Int) {
                mList[position].rating = rating
            }
        })
    }

    override fun getItemCount(): Int = mList.size

    fun getItem(position: Int): RatingModel = mList[position]

    fun addItem(ratingModel: RatingModel) {
        mList.add(ratingModel)
        notifyItemInserted(mList.size-1)
    }

    companion object {
        var mListener: ViewHolder.OnRatingChanged? = null
    }
}
