package fr.calnofen.allexi.components.creditCard

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Champ de saisie des faces de la carte bancaire (numéro, titulaire, validité, cryptogramme).
 */
class CreditCardEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs)
