/*
 * Wraps an inflated trip-details layout in a Material alert dialog and exposes its per-state date
 * text views and row containers so callers can fill them in. The builder is initialized when the
 * object is built and calls setView(dialogView), so the lazy layout is inflated right away. Each
 * view lookup is lazy and runs findViewById once, on first access. closeIconClickListener wires
 * the OK button to run an optional callback and then dismiss the inherited dialog.
 */
package fr.calnofen.allexi.main.dialog

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welremex.tessa.demo.R

class TripDetailsDialogHelper(context: Context) : BaseDialogHelper() {

    override val dialogView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.dialog_trip_details, null)
    }

    /**
     * Must stay declared after dialogView, because property initializers run in order and setView
     * forces the lazy delegate, which would not exist yet if declared later.
     */
    override val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(ContextThemeWrapper(context, R.style.AlertDialogMaterialTheme))
        .setView(dialogView)

    /**
     * Each lookup is cached after first access; the numbered states here skip 3 and 4.
     */
    val state1Date: TextView by lazy {
        dialogView.findViewById(R.id.state_1_date)
    }
    val state0Date: TextView by lazy {
        dialogView.findViewById(R.id.state_0_date)
    }
    val state2Date: TextView by lazy {
        dialogView.findViewById(R.id.state_2_date)
    }
    val state5Date: TextView by lazy {
        dialogView.findViewById(R.id.state_5_date)
    }
    val state6Date: TextView by lazy {
        dialogView.findViewById(R.id.state_6_date)
    }
    val state7Date: TextView by lazy {
        dialogView.findViewById(R.id.state_7_date)
    }
    val state8Date: TextView by lazy {
        dialogView.findViewById(R.id.state_8_date)
    }
    val state9Date: TextView by lazy {
        dialogView.findViewById(R.id.state_9_date)
    }
    val state10Date: TextView by lazy {
        dialogView.findViewById(R.id.state_10_date)
    }
    val state11Date: TextView by lazy {
        dialogView.findViewById(R.id.state_11_date)
    }
    val state12Date: TextView by lazy {
        dialogView.findViewById(R.id.state_12_date)
    }

    /**
     * Row containers use the same state numbers as the date views above.
     */
    val state1Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_1_layout)
    }
    val state0Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_0_layout)
    }
    val state2Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_2_layout)
    }
    val state5Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_5_layout)
    }
    val state6Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_6_layout)
    }
    val state7Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_7_layout)
    }
    val state8Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_8_layout)
    }
    val state9Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_9_layout)
    }
    val state10Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_10_layout)
    }
    val state11Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_11_layout)
    }
    val state12Layout: LinearLayout by lazy {
        dialogView.findViewById(R.id.state_12_layout)
    }


    private val closeOk: Button by lazy {
        dialogView.findViewById(R.id.button_ok)
    }

    /**
     * A null callback still installs a listener, so the button still dismisses the dialog.
     */
    fun closeIconClickListener(func: (() -> Unit)? = null) {
        closeOk.setClickListenerToDialogIcon(func)
    }

    // Runs the optional callback, then dismisses the dialog
    private fun View.setClickListenerToDialogIcon(func: (() -> Unit)?) =
        setOnClickListener {
            // The callback runs before dismissal, while the dialog is still showing.
            func?.invoke()
            // If no dialog has been assigned yet, the safe call skips dismissal without error.
            dialog?.dismiss()
        }

}
