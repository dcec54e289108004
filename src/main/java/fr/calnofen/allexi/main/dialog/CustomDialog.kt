/*
 * Fills the base helper with an inflated custom layout that the builder shows, and exposes its
 * title, header, icon and message views through lazy lookups. The two button setters give a label
 * and a click handler that runs the callback and then dismisses the dialog kept by create().
 */
package fr.calnofen.allexi.main.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welremex.tessa.demo.R

class CustomDialog(context: Context) : BaseDialogHelper() {

    /**
     * Inflated with a null parent, so the root's XML layout params are dropped; the builder below
     * reads it, so inflation happens during construction.
     */
    override val dialogView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.dialog_custom, null)
    }

    override val builder: MaterialAlertDialogBuilder =
            MaterialAlertDialogBuilder(
                    ContextThemeWrapper(
                            context,
                            R.style.AlertDialogMaterialTheme
                    )
            ).setView(dialogView)

    /**
     * Each view is looked up on first access and then cached.
     */
    val title: TextView by lazy {
        dialogView.findViewById<TextView>(R.id.title)
    }

    val header: LinearLayout by lazy {
        dialogView.findViewById<LinearLayout>(R.id.layout_header)
    }

    val headerIcon: ImageView by lazy {
        dialogView.findViewById<ImageView>(R.id.icon)
    }

    private val backButton: Button by lazy {
        dialogView.findViewById<Button>(R.id.button_back)
    }

    val message: TextView by lazy {
        dialogView.findViewById<TextView>(R.id.message)
    }

    private val okButton: Button by lazy {
        dialogView.findViewById<Button>(R.id.button_ok)
    }

    /**
     * A null txt leaves the button without text; a null func still gives a handler that dismisses
     * the dialog.
     */
    fun backButtonClickListener(txt: String?, func: (() -> Unit)? = null) {
        backButton.text = txt
        setClickListenerToDialogIcon(backButton, func)
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    fun backButtonVisibility(visibility: Int) {
        backButton.visibility = visibility
    }

    /**
     * Works like the back button setter, but on the OK button.
     */
    fun okButtonClickListener(txt: String?, func: (() -> Unit)? = null) {
        okButton.text = txt
        setClickListenerToDialogIcon(okButton, func)
    }

    // Runs the callback, then closes the dialog.
    private fun setClickListenerToDialogIcon(view: View, func: (() -> Unit)?) {
        view.setOnClickListener {
            func?.invoke()
            // dialog is null until create() runs, and then nothing is dismissed.
            dialog?.dismiss()
        }
    }
}
