/*
 * Lets an activity or fragment configure a trip details helper in a lambda, then returns the
 * dialog from its create().
 */
package fr.calnofen.allexi.main.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

fun Activity.showTripDetailsAlertDialog(func: TripDetailsDialogHelper.() -> Unit): AlertDialog {
    return TripDetailsDialogHelper(this).apply {
        func()
    }.create()
}

fun Fragment.showTripDetailsAlertDialog(func: TripDetailsDialogHelper.() -> Unit): AlertDialog {
    // requireContext() throws if the fragment is not attached.
    return TripDetailsDialogHelper(requireContext()).apply {
        func()
    }.create()
}
