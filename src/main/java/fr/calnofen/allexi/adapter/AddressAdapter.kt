/*
 * Shows Variables.ADDRESSES in a RecyclerView, one row per entry, with the company as title and a
 * composed address line below it. The adapter keeps no copy of the list: the count and each row
 * are read from the shared list at call time. Changes there therefore appear only after a notify
 * call.
 */
package fr.calnofen.allexi.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.SettingsFragment
import fr.calnofen.allexi.utils.Variables

/**
 * Adresses de facturation (Variables.ADDRESSES) ; une ligne touchée s'ouvre en modification.
 */
class AddressAdapter(private val activity: FragmentActivity, private val mRessource: Int) :
    RecyclerView.Adapter<AddressAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val desc: TextView = itemView.findViewById(R.id.desc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(activity).inflate(mRessource, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val address = Variables.ADDRESSES[position]
        holder.name.text = address.company
        // Par exemple "12 rue X, 31000 Toulouse" ; les parties absentes sont omises
        holder.desc.text = listOfNotNull(
            listOfNotNull(address.street_number, address.address).joinToString(" ").ifBlank { null },
            listOfNotNull(address.postal_code, address.city).joinToString(" ").ifBlank { null }
        ).joinToString(", ")
        holder.itemView.setOnClickListener { SettingsFragment.editAddress(activity, address) }
    }

    override fun getItemCount(): Int = Variables.ADDRESSES.size
}
