/*
 * Formats a card number into space-separated groups of four as it is typed, reports the detected
 * card type through the CreditCardType callback, and clears the type icon when the field empties;
 * nineteen characters (sixteen digits and three spaces) move focus onward.
 */
package fr.calnofen.allexi.components.creditCard

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import fr.calnofen.allexi.utils.CreditCardUtils

class CreditCardFormattingTextWatcher(
    etcard: EditText,
    ivType: ImageView,
    creditCardType: CreditCardType
) : TextWatcher {

    private var etCard: EditText? = etcard
    private var ivType: ImageView? = ivType
    private var creditCardType: CreditCardType? = creditCardType

    private var isDelete: Boolean = false

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        if (charSequence?.length == 19) etCard?.focusSearch(View.FOCUS_DOWN)?.requestFocus()
        isDelete = before != 0
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val str: String = s.toString()
        val length: Int = str.length
        val builder: StringBuilder = StringBuilder(str)
        // Typing "12345" becomes "1234 5", and deleting back to "1234 " drops the trailing space;
        // setText re-enters this watcher with length 6 or 4, so this branch does not repeat.
        if (length > 0 && length % 5 == 0) {
            if (isDelete) {
                builder.deleteCharAt(length - 1)
            } else {
                builder.insert(length - 1, " ")
            }
            etCard?.setText(builder)
            etCard?.setSelection(etCard?.text?.length!!)
        }

        // Spaces are stripped before detection, so the type code depends only on the digits.
        if (length >= 4) {
            creditCardType?.let { type ->
                type.setCardType(CreditCardUtils.getCardType(str.replace("\\s".toRegex(), "")))
            }
        }

        if (length == 0) {
            ivType?.setImageResource(android.R.color.transparent)
        }
    }


    interface CreditCardType {
        fun setCardType(type: Int)
    }

}
