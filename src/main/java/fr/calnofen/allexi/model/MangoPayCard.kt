package fr.calnofen.allexi.model

/**
 * Carte saisie pour l'enregistrement MangoPay (jamais stockée).
 */
class MangoPayCard(
    val alias:              String?,
    val type:               String?,
    val cardCvx:            String?,
    val cardExpirationDate: String?,
    val cardNumber:         String?
)
