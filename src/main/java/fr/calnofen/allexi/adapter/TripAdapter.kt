package fr.calnofen.allexi.adapter

import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.TripList.Booking

/**
 * Courses à venir : les lignes de TripDoneAdapter avec les actions annuler, modifier et suivre.
 */
class TripAdapter(fragment: Fragment, recyclerView: RecyclerView?) : TripDoneAdapter(fragment, recyclerView, true) {

    fun getItem(pos: Int): Booking? = mList.getOrNull(pos)

    /** Ligne de chargement en bas de liste, pendant la demande de la page suivante */
    class ProgressViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val progressBar: ProgressBar = v.findViewById(R.id.progress)
    }
}
