/*
 * Builds a CustomDialog styled as an error and shows it at once. Each show() call makes a new
 * dialog from the stored text and activity.
 */
package fr.calnofen.allexi.main.dialog

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import com.welremex.tessa.demo.R

/**
 * Message d'erreur en fenêtre : en-tête rouge, icône d'erreur, le texte donné et un bouton OK.
 */
class ToastErrorDialog(private val desc: String?, private val activity: Activity) {

    fun show() {
        val customDialog = CustomDialog(activity)
        customDialog.backButtonVisibility(View.GONE)
        customDialog.title.setText(R.string.error)
        customDialog.title.setTextColor(ContextCompat.getColor(activity, R.color.white))
        // A null desc leaves the message empty.
        customDialog.message.text = desc
        customDialog.headerIcon.setImageResource(R.drawable.ic_error)
        customDialog.header.setBackgroundColor(ContextCompat.getColor(activity, R.color.state_11))
        customDialog.okButtonClickListener(activity.getString(R.string.right_ok))
        customDialog.create().show()
    }
}
