/*
 * Shows each Spe.Value as a tappable chip, either a text label or an icon, and toggles the value's
 * isChecked flag on each tap, recolouring the chip between grey and the accent colour.
 * onCreateViewHolder only inflates an empty row, and onBindViewHolder builds a fresh chip through
 * Utils, pads and centres it, adds a long-press toast, colours it from the stored isChecked and
 * swaps it into the row. The checked state is written into the passed Spe.Value objects
 * themselves, so whoever holds the same list can read the selection from them.
 */
package fr.calnofen.allexi.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.utils.Utils

class EditableConstraintAdapter(private val items : List<Spe.Value>, val context: Context) :
        RecyclerView.Adapter<EditableConstraintAdapter.ViewHolder>() {

    /**
     * Keeps the last toast so a new long-press can cancel it rather than queue another behind it.
     */
    private var mToast: Toast? = null
    /**
     * These hold colour resource IDs, not colours; every use resolves them through
     * ContextCompat.getColor.
     */
    private val constraintColor by lazy {
        R.color.grey_450
    }
    private val constraintColorPressed by lazy {
        R.color.colorAccent
    }

    /**
     * Keeps no child references because onBindViewHolder replaces the row's whole content on every
     * bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)

        val rowView = inflater.inflate(R.layout.row_constraint, parent, false)
        return ViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A result of -1 selects a text chip; any other value is passed on to setImageConstraint
        // as the icon.
        val constraintIcon = Utils.getConstraintIcon(items[position].label)
        val txtView = if (constraintIcon == -1) {
            // The lambda flips isChecked on the model and recolours the view it receives; the cast
            // is nullable, so a null view only skips the recolouring.
            Utils.setTextConstraint(context, items[position].label, constraintColor) {
                if (items[position].isChecked) {
                    items[position].isChecked = false
                    (it as TextView?)?.setTextColor(ContextCompat.getColor(context, constraintColor))
                } else {
                    items[position].isChecked = true
                    (it as TextView?)?.setTextColor(ContextCompat.getColor(context, constraintColorPressed))
                }
            }
        } else {
            Utils.setImageConstraint(context, constraintIcon, constraintColor) {
                if (items[position].isChecked) {
                    items[position].isChecked = false
                    (it as ImageView?)?.setColorFilter(ContextCompat.getColor(context, constraintColor), PorterDuff.Mode.SRC_ATOP)
                } else {
                    items[position].isChecked = true
                    (it as ImageView?)?.setColorFilter(ContextCompat.getColor(context, constraintColorPressed), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        // Padding and margins are given in dp and converted, so they scale with screen density.
        val dp12 = Utils.convertDpToPixel(12, context)
        val dp8 = Utils.convertDpToPixel(8, context)
        txtView.setPadding(dp12, dp12, dp12, dp12)

        val layoutParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParam.marginStart = dp8
        layoutParam.marginEnd = dp8
        layoutParam.gravity = Gravity.CENTER_HORIZONTAL
        txtView.layoutParams = layoutParam

        // Resolves the theme's borderless ripple; the TypedArray must be recycled only after
        // getResourceId, and a missing attribute yields 0, which leaves the chip with no
        // background.
        val attrs = intArrayOf(android.R.attr.selectableItemBackgroundBorderless)
        val ta = context.obtainStyledAttributes(attrs)
        val resource = ta.getResourceId(0, 0)
        ta.recycle()
        txtView.setBackgroundResource(resource)

        // Returning true consumes the long press, so the tap handler does not also toggle the
        // chip.
        txtView.setOnLongClickListener {
            mToast?.cancel()

            mToast = Toast.makeText(context, items[position].label, Toast.LENGTH_SHORT)
            mToast?.show()

            return@setOnLongClickListener true
        }
        // The click lambda only recolours on later taps, so the starting colour must come from the
        // stored isChecked for a re-bound chip to show its saved state.
        if (!items[position].isChecked) {
            if (txtView is TextView) {
                txtView.setTextColor(ContextCompat.getColor(context, constraintColor))
            } else if (txtView is ImageView) {
                txtView.setColorFilter(ContextCompat.getColor(context, constraintColor), PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            if (txtView is TextView) {
                txtView.setTextColor(ContextCompat.getColor(context, constraintColorPressed))
            } else if (txtView is ImageView) {
                txtView.setColorFilter(ContextCompat.getColor(context, constraintColorPressed), PorterDuff.Mode.SRC_ATOP)
            }
        }
        // A recycled row still holds the chip of the item it showed before.
        (holder.itemView as LinearLayout).removeAllViews()
        (holder.itemView as LinearLayout).addView(txtView)
    }

    /**
     * One row per value; the list is never changed here, only the flags inside it.
     */
    override fun getItemCount(): Int = items.size
}
