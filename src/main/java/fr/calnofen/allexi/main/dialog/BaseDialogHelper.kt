/*
 * Builds a Material alert dialog from a builder and content view that subclasses supply; callers
 * set the flags, then create() makes the dialog and keeps it in dialog.
 */
package fr.calnofen.allexi.main.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

abstract class BaseDialogHelper {

    abstract val builder: MaterialAlertDialogBuilder
    abstract val dialogView: View

    var dialog: AlertDialog? = null

    var cancelable: Boolean = true

    var isBackGroundTransparent: Boolean = true

    @Suppress("unused")
    fun create(): AlertDialog {
        // The flags are read only here, so changing them after create() does not reach the built
        // dialog.
        dialog = builder.setCancelable(cancelable).create()
        if (isBackGroundTransparent) {
            // The transparent background is skipped when the dialog has no window.
            dialog?.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        return dialog!!
    }

    @Suppress("unused")
    fun onCancelListener(func: () -> Unit): MaterialAlertDialogBuilder {
        // Registers on the builder, so it must be called before create() to apply.
        return builder.setOnCancelListener {
            func()
        }
    }
}
