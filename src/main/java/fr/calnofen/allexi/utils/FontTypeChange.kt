package fr.calnofen.allexi.utils

import android.content.Context
import android.graphics.Typeface

/**
 * Polices de la carte bancaire dessinée à l'écran : 1 pour le cryptogramme, 3 pour le numéro et
 * le titulaire (chiffres à chasse fixe, comme embossés). Polices du système, sans fichier de police.
 */
class FontTypeChange(context: Context) {

    fun getFontface(index: Int): Typeface? {
        return when (index) {
            1 -> Typeface.MONOSPACE
            3 -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            else -> null
        }
    }
}
