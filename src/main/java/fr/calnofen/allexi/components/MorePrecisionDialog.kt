package fr.calnofen.allexi.components

import android.view.View
import android.widget.Button
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.Utils

/**
 * Demande le numéro de rue quand l'adresse de départ (lat, lng) n'en a pas, avant la commande.
 * Le numéro saisi est rendu par onFinish(null, numéro) ; une annulation rend onFinish(null, null).
 */
class MorePrecisionDialog(
    private val fragment: CommandFragment,
    private val lat: Double,
    private val lng: Double,
    private val morePrecision: MorePrecisionInterface
) {

    interface MorePrecisionInterface {
        fun onFinish(place: PlaceModel?, number: String?)
    }

    fun show() {
        val context = fragment.requireContext()
        val dialogView = View.inflate(context, R.layout.dialog_more_precision, null)
        val dialog = MaterialAlertDialogBuilder(ContextThemeWrapper(context, R.style.AlertDialogMaterialTheme))
            .setView(dialogView)
            .setCancelable(false)
            .create()
        val number = dialogView.findViewById<TextInputEditText>(R.id.number)
        Utils.logd(TAG, "Numéro de rue demandé pour le départ ($lat, $lng)")
        dialogView.findViewById<Button>(R.id.button_cancel).setOnClickListener {
            dialog.dismiss()
            morePrecision.onFinish(null, null)
        }
        dialogView.findViewById<Button>(R.id.button_action).setOnClickListener {
            val value = number.text.toString().trim()
            if (value.isEmpty()) {
                number.error = context.getString(R.string.isEmpty)
            } else {
                dialog.dismiss()
                morePrecision.onFinish(null, value)
            }
        }
        dialog.show()
    }

    companion object {
        private const val TAG = "MorePrecisionDialog"
    }
}
