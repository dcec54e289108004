package fr.calnofen.allexi.utils

import java.util.Calendar

/**
 * Contrôles de la saisie d'une carte bancaire. Types : 0 inconnu, 1 Visa, 2 Mastercard.
 */
object CreditCardUtils {

    private const val UNKNOWN = 0
    private const val VISA = 1
    private const val MASTERCARD = 2

    /**
     * Type de carte selon ses premiers chiffres : 4 pour Visa, 51 à 55 ou 2221 à 2720 pour Mastercard
     */
    fun getCardType(number: String): Int {
        if (number.startsWith("4")) return VISA
        val prefix2 = number.take(2).toIntOrNull() ?: return UNKNOWN
        val prefix4 = number.take(4).toIntOrNull() ?: return UNKNOWN
        return if (prefix2 in 51..55 || prefix4 in 2221..2720) MASTERCARD else UNKNOWN
    }

    fun isValidType(type: Int): Boolean {
        return type == VISA || type == MASTERCARD
    }

    /**
     * Type attendu par l'api akoscb pour le type de carte donné, null s'il est inconnu
     */
    fun getCardTypeById(type: Int?): String? {
        return when (type) {
            VISA -> Variables.AKOSCB.CARD.TYPE.VISA
            MASTERCARD -> Variables.AKOSCB.CARD.TYPE.MASTER_CARD
            else -> null
        }
    }

    /**
     * Logo de la carte selon le type renvoyé par l'api ("VISA", "MASTERCARD"), 0 s'il n'y en a pas
     */
    fun getIconByType(type: String?): Int {
        return if (type == null) 0 else Utils.getCardBrandFromStr(type)
    }

    /**
     * Numéro de 13 à 19 chiffres dont la clé de Luhn est juste
     */
    fun isValid(number: String): Boolean {
        if (!number.matches("^[0-9]{13,19}$".toRegex())) return false
        var sum = 0
        for ((i, c) in number.reversed().withIndex()) {
            var digit = c - '0'
            if (i % 2 == 1) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
        }
        return sum % 10 == 0
    }

    /**
     * Date d'expiration "MMAA" : mois valide et carte pas encore expirée (valable jusqu'à la fin du mois)
     */
    fun isValidDate(date: String): Boolean {
        if (!date.matches("^[0-9]{4}$".toRegex())) return false
        val month = date.substring(0, 2).toInt()
        val year = 2000 + date.substring(2, 4).toInt()
        if (month !in 1..12) return false
        val now = Calendar.getInstance()
        val currentYear = now.get(Calendar.YEAR)
        val currentMonth = now.get(Calendar.MONTH) + 1
        return year > currentYear || (year == currentYear && month >= currentMonth)
    }
}
