package fr.calnofen.allexi.utils

import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.MainApplication

object TripUtils {

    private const val MARK = "\u0000"

    /**
     * Sépare le message d'une course, construit à la commande comme
     * getString(R.string.codepromo, code) + " " + commentaire, en (code promo, commentaire).
     * Sans code promo en tête du message : (null, message).
     */
    fun parseCodePromo(message: String?): Pair<String?, String?> {
        val context = MainApplication.instance
        if (message == null || context == null) return Pair(null, message)
        // Le texte qui entoure le code dans R.string.codepromo
        val (prefix, suffix) = context.getString(R.string.codepromo, MARK).split(MARK)
        if (!message.startsWith(prefix)) return Pair(null, message)
        val rest = message.substring(prefix.length)
        val end = if (suffix.isEmpty()) rest.indexOf(' ') else rest.indexOf(suffix)
        if (end < 0) return if (suffix.isEmpty() && rest.isNotEmpty()) Pair(rest, "") else Pair(null, message)
        val code = rest.substring(0, end)
        if (code.isBlank()) return Pair(null, message)
        return Pair(code, rest.substring(end + suffix.length).removePrefix(" "))
    }
}
