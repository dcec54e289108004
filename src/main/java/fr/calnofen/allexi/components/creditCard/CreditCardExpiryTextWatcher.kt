/*
 * Formats a card expiry field as MM/YY while the user types: at three characters a slash is added
 * or dropped, and at five characters focus moves to the next view.
 */
package fr.calnofen.allexi.components.creditCard

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

class CreditCardExpiryTextWatcher(
    etcard: EditText,
) : TextWatcher {

    private var etCard: EditText? = etcard

    private var isDelete: Boolean = false

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s?.length == 5) etCard?.focusSearch(View.FOCUS_DOWN)?.requestFocus()
        // A nonzero before means characters were removed, and afterTextChanged reads this flag
        // next.
        isDelete = before != 0
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val str: String = s.toString()
        val length: Int = str.length
        val builder: StringBuilder = StringBuilder(str)
        if (length > 0 && length == 3) {
            if (isDelete) {
                // Deleting from "12/3" leaves "12/", which is trimmed to "12"; typing "123"
                // instead gives "12/3".
                builder.deleteCharAt(length - 1)
            } else {
                builder.insert(length - 1, "/")
            }
            etCard?.setText(builder)
            etCard?.setSelection(etCard?.text?.length!!)
        }
    }

}
