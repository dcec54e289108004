/*
 * Lists the user's cards in a RecyclerView from its own mList, which the activity fills through
 * addItem and empties through clearData. Each row shows the type icon, alias, last digits and
 * expiry, and shows the default marker only on the preferred card. The row click and the delete
 * cross start, respectively, a network request and a confirmation dialog built here.
 */
package fr.calnofen.allexi.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.ChangeDefaultCardListener
import fr.calnofen.allexi.main.CreditCardsActivity
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.CreditCardUtils
import fr.calnofen.allexi.utils.Utils

/**
 * Cartes de l'utilisateur. Une ligne touchée devient la carte par défaut (AKOSCB_PREFERRED) ; la
 * croix supprime la carte après confirmation (CreditCardsActivity.removeCard).
 */
class CardAdapter(private val activity: CreditCardsActivity, private val mRessource: Int) :
    RecyclerView.Adapter<CardAdapter.ViewHolder>() {

    private val mList = ArrayList<Card>()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val type: ImageView = itemView.findViewById(R.id.ivType)
        val name: TextView = itemView.findViewById(R.id.name)
        val desc: TextView = itemView.findViewById(R.id.desc)
        val default: View = itemView.findViewById(R.id.card_default)
        val delete: View = itemView.findViewById(R.id.card_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(activity).inflate(mRessource, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val card = mList[position]
        holder.type.setImageResource(CreditCardUtils.getIconByType(card.type))
        holder.name.text = card.alias
        // A null lastDigits leaves a leading space, which trim removes, so the row then shows only
        // the date.
        holder.desc.text = "${card.lastDigits ?: ""} ${Utils.longToCbExpStrDate(card.expirationDate)}".trim()
        // A null preferredCard counts as not preferred.
        holder.default.visibility = if (card.preferredCard == true) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            if (card.preferredCard != true) {
                // The path is the cards endpoint, then "/" and the card id, then the preferred
                // suffix, sent with Network.authStr as a Basic header. Touching the current
                // default card sends nothing.
                Network.request(Network.Builder.post(URL.CARDS.endpoint + "/" + card.id + URL.AKOSCB_PREFERRED.endpoint)
                    .setTag(UrlTag.AKOSCB_CHANGE_DEFAULT_CARD)
                    .addHeaders("Authorization", "Basic " + Network.authStr))
                    .getAsOkHttpResponse(ChangeDefaultCardListener(true))
            }
        }
        holder.delete.setOnClickListener {
            // The theme wrapper applies AlertDialogMaterialTheme to this dialog without changing
            // the activity's own theme.
            MaterialAlertDialogBuilder(ContextThemeWrapper(activity, R.style.AlertDialogMaterialTheme))
                .setTitle(R.string.title_info)
                .setMessage(activity.getString(R.string.desc_popup_delete_card, card.alias))
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    activity.removeCard(card)
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    override fun getItemCount(): Int = mList.size

    fun addItem(card: Card) {
        mList.add(card)
        // The new card is always the last item, so its index is the new size minus one.
        notifyItemInserted(mList.size - 1)
    }

    fun clearData() {
        // The size is read before clear; afterwards it would be 0 and the removed range would be
        // empty.
        val size = mList.size
        mList.clear()
        notifyItemRangeRemoved(0, size)
    }
}
