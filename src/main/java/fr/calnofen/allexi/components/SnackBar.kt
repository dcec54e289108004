/*
 * Shows Material snackbars anchored on the given view, either plain, with an action, or indefinite
 * with an action that closes itself after a delay. A null message makes each overload return
 * without showing anything.
 */
package fr.calnofen.allexi.components

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class SnackBar(private val mView: View) {
    fun show(message: String?, length: Int) {
        if (message == null) return
        Snackbar.make(mView, message, length).show()
    }

    fun show(message: String?, length: Int, button: String?, listener: View.OnClickListener?) {
        if (message == null) return
        Snackbar.make(mView, message, length).setAction(button, listener).show()
    }

    fun show(message: String?, button: String?, listener: View.OnClickListener?) {
        if (message == null) return
        // LENGTH_INDEFINITE would keep the bar until its action is used, so a main-thread task
        // dismisses it after 6000 ms.
        val snackbar =
            Snackbar.make(
                mView,
                message,
                BaseTransientBottomBar.LENGTH_INDEFINITE
            ).setAction(button, listener)
        snackbar.show()

        // au bout de 6s, je dégage
        Handler(Looper.getMainLooper()).postDelayed({
            // Skips the dismiss when the user already closed it through the action.
            if (snackbar.isShown) snackbar.dismiss()
        }, 6000)
    }
}
