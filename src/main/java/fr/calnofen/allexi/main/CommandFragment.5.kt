package fr.calnofen.allexi.main

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.utils.CreditCardUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.Date

/**
 * Manages the payment method choice shown in the order screen and keeps it stored in
 * "paiement_method".
 */
class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {


    private var mCCSelected : Card? = null
    private var mPaymentMethodEnCompte: View? = null
    private var mPaymentHeaderImage: ImageView? = null
    private var mPaymentHeaderText: TextView? = null
    private var mPaymentMethodCC: View? = null
    private var mPaymentMethodCCImage: ImageView? = null
    private var mPaymentMethodCCText: TextView? = null

    /**
     * Holds the same code written to "paiement_method": 1, 94 or -1 here.
     */
    internal var selectedPaymentMethod: Int? = null

    private fun selectPaiementEnCompte(){
        Utils.loge("CommandFragment", "selectPaiementEnCompte()")
        BaseActivity.mPreferences.edit().putInt("paiement_method", 1).apply()
        selectedPaymentMethod = 1
        updatePaymentUI(false,false,false,false, enCompte = true, false)
        changeHeaderPaymentInfos(1)
    }

    /**
     * @param auto Determine s'il faut afficher le menu ou ouvrir l'écran des cartes de crédits si aucune n'a été trouvé
     */
    internal fun selectPaiementCbInApp(auto: Boolean, isSelected: Boolean = true){
        Utils.loge("CommandFragment", "selectPaiementCbInApp - auto = $auto")
        if (AkosCbRequest.isAkosCBUser()) {
            var akosUser = akosCbUser()
            if (akosUser != null){
                try {
                    val user = Gson().fromJson(akosUser, AkoscbUser::class.java)
                    val displayCardsList = user.visiblesCards
                    Utils.loge("CommandFragment", "selectPaiementCbInApp - visibles cards = $displayCardsList")
                    if (displayCardsList.isEmpty()) { //redirection vers CreditCardsActivity
                        Utils.loge("CommandFragment", "selectPaiementCbInApp - Aucune CB ajoutée")
                        mPaymentMethodCCImage?.setImageResource(R.drawable.ic_add_credit_card_wrapped)
                        mPaymentMethodCCText?.text = mFragment?.getString(R.string.no_credit_card_saved)
                        // Only a manual selection opens CreditCardsActivity. An automatic call
                        // just shows the "no card saved" state.
                        if (!auto) startActivity(Intent(context, CreditCardsActivity::class.java))
                    } else if (displayCardsList.isNotEmpty()) {
                        Utils.logw("CommandFragment","selectPaiementCbInApp : " + (if(displayCardsList.size == 1) "Une carte de crédit a été trouvée" else "Plusieurs cartes de crédit ont étés trouvées"))
                        mPaymentMethodCC?.isEnabled = true
                        if (!auto) { //sélection manuel
                            Utils.logw("CommandFragment", "selectPaiementCbInApp : Ouverture du menu avec les CB")
                            // Requires mPaymentMethodCC to be bound, since the popup is anchored
                            // to it.
                            val popup = PopupMenu((Variables.BASE_ACTIVITY as Context), mPaymentMethodCC!!)
                            for (card in displayCardsList) popup.menu.add("${card.alias} ${Utils.longToCbExpStrDate(card.expirationDate)}")
                            popup.setOnMenuItemClickListener {
                                var cardWR: Card? = null
                                for (card in displayCardsList) {
                                    val strDateExp = Utils.longToCbExpStrDate(card.expirationDate)
                                    // Matches the clicked title back to a card by rebuilding
                                    // "alias expiry". The loop does not stop at a match, so if two
                                    // cards share alias and expiry, the last one in the list wins.
                                    if ("${card.alias} $strDateExp".contentEquals(it.title)) cardWR = card
                                }
                                if (cardWR != null) { //si une carte a bien été trouvé
                                    if(isSelected) updatePaymentUI(false,false,false,true, enCompte = false, false)
                                    if (cardWR.preferredCard != true) changeDefaultCard(cardWR)
                                }
                                // Returning false reports the click as not consumed. The card
                                // switch relies on the calls above, not on the return value.
                                false
                            }
                            popup.show()
                        } else { //sélection automatique => sélection de la carte prédéfinie
                            var preferredCC: Card? = null
                            // If several cards are flagged preferred, the last one in the list is
                            // kept.
                            for (card in displayCardsList) if (card.preferredCard == true) preferredCC = card
                            if(preferredCC != mCCSelected) mCCSelected = preferredCC
                            // With no preferred card, a single saved card is used on its own. For
                            // example, one card with no preferred flag becomes the selection.
                            if(mCCSelected == null && displayCardsList.size == 1) mCCSelected = displayCardsList[0] //carte mentionnée automatiquement active car aucune n'est active
                            // A selection no longer among the visible cards is dropped. It falls
                            // back to the only card when exactly one remains, otherwise to null.
                            if(!displayCardsList.contains(mCCSelected)) mCCSelected = if(displayCardsList.size == 1) displayCardsList[0] else null
                            if (mCCSelected != null) { /* Utilisation de cette carte de crédit pour le paiement */
                                if(isSelected) updatePaymentUI(false,false,false,true, enCompte = false, false)
                                if (mCCSelected?.preferredCard != true) changeDefaultCard(mCCSelected) // changement de la carte principale
                                else {
                                    // Placeholder shown when the card has no lastDigits.
                                    var lastDigits: String? = "XXXX XXXX XXXX XXXX"
                                    if (mCCSelected?.lastDigits != null) lastDigits = mCCSelected?.lastDigits
                                    val strDateExp = Utils.longToCbExpStrDate(mCCSelected?.expirationDate)
                                    mPaymentMethodCCImage?.setImageResource(CreditCardUtils.getIconByType(mCCSelected?.type)) //image de la carte qui correspond au type de la carte sélectionnée
                                    mPaymentMethodCCText?.text = String.format("%s %s\n%s", mCCSelected?.alias, strDateExp, lastDigits)
                                }
                            } else { //aucune carte active
                                Utils.logw("CommandFragment", "selectPaiementCbInApp : aucune CB préférée")
                                mPaymentMethodCCImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                                mPaymentMethodCCText?.text = mFragment?.getString(R.string.no_credit_card_selected)
                            }
                        }
                    }
                    // The choice of 94 is only saved when isSelected. A refresh with isSelected =
                    // false updates the card row but keeps the stored method.
                    if(isSelected) {
                        BaseActivity.mPreferences.edit().putInt("paiement_method", 94).apply()
                        selectedPaymentMethod = 94
                    }
                    // The header is refreshed whenever 94 is the current method, even if this call
                    // did not select it.
                    if (selectedPaymentMethod == 94) changeHeaderPaymentInfos(94)
                } catch (e: Exception) {
                    Utils.loge("CommandFragment", "Une erreur est survenue lors du traitement des cartes de crédit")
                    // A parse failure only clears the payment choice when this call was meant to
                    // select the card method.
                    if(isSelected) onNoPaymentClick()
                }
            } else if(isSelected) onNoPaymentClick()
        } else {
            mPaymentMethodCCImage?.setImageResource(R.drawable.ic_add_card_24)
            mPaymentMethodCCText?.text = mFragment?.getString(R.string.no_credit_card_saved)
            if (!auto) startActivity(Intent(context, CreditCardsActivity::class.java))
            if(isSelected) onNoPaymentClick()
        }
    }

    /**
     * Stores -1 so the header asks the user to pick a payment method.
     */
    private fun onNoPaymentClick(){
        BaseActivity.mPreferences.edit().putInt("paiement_method", -1).apply()
        selectedPaymentMethod = -1
        updatePaymentUI(false, false, false, false, enCompte = false, false)
        changeHeaderPaymentInfos(-1)
    }

    /**
     * Whether paying en compte is enabled depends on the date, which defaults to now.
     */
    private fun updatePaiementEnCompte(date: Long = Date().time) {
        if (showPaiementEnCompte()) {
            mPaymentMethodEnCompte?.visibility = View.VISIBLE
            mPaymentMethodEnCompte?.isEnabled = activatePaiementEnCompte(date)
        } else mPaymentMethodEnCompte?.visibility = View.GONE
    }

    /**
     * Codes are -1 (none), 1 (en compte), 94 (in-app card), 2/3 (card) and 21/24 (cash). Any other
     * code leaves the header unchanged.
     */
    private fun changeHeaderPaymentInfos(selectedPaymentMethod: Int) {
        Utils.logw("CommandFragment", "changeHeaderPaymentInfos() : selectedPaymentMethod = $selectedPaymentMethod")
        val pspVal = ConfigData.getPaymentSpeFromId(selectedPaymentMethod)
        if(selectedPaymentMethod != -1){
            when (selectedPaymentMethod) {
                1 -> {
                    mPaymentHeaderText?.text = pspVal?.label
                    mPaymentHeaderImage?.setImageResource(R.drawable.ic_en_compte)
                }
                94 -> {
                    mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                    // This default stays if akosCbUser() is null or parsing fails.
                    mPaymentHeaderText?.setText(R.string.no_credit_card_selected)
                    var akosUser = akosCbUser()
                    if (akosUser != null) try {
                        val user = Gson().fromJson(akosUser, AkoscbUser::class.java)
                        if (user.visiblesCards.isNotEmpty()) {
                            if (mCCSelected != null) {
                                val strDateExp = Utils.longToCbExpStrDate(mCCSelected!!.expirationDate)
                                mPaymentHeaderText?.text = String.format("%s %s\n%s", mCCSelected!!.alias, strDateExp, mCCSelected!!.lastDigits)
                                mPaymentHeaderImage?.setImageResource(CreditCardUtils.getIconByType(mCCSelected?.type)) //image de la carte qui correspond au type de la carte sélectionnée
                            } else {
                                mPaymentHeaderText?.setText(R.string.no_credit_card_selected)
                            }
                        } else mPaymentHeaderText?.setText(R.string.no_credit_card_saved)
                    } catch (e: Exception) {
                        Utils.loge("CommandFragment", "changeHeaderPaymentInfo() : Une erreur est survenue lors du traitement des cartes de crédit")
                    }
                }
                2, 3 -> {
                    mPaymentHeaderText?.text = pspVal?.label
                    mPaymentHeaderImage?.setImageResource(R.drawable.ic_credit_card_wrapped)
                }
                21, 24 -> {
                    mPaymentHeaderText?.text = pspVal?.label
                    mPaymentHeaderImage?.setImageResource(R.drawable.ic_cash)
                }
            }
        } else {
            mPaymentHeaderText?.setText(R.string.select_payment)
            mPaymentHeaderImage?.setImageResource(R.drawable.ic_error)
        }
    }
}
