package fr.calnofen.allexi.model

/**
 * Carte enregistrée d'un utilisateur AkosCB (lue par Gson). A data class, so the card selected
 * earlier is found again in a freshly parsed list (contains / ==).
 */
data class Card(
    val id:             String?     = null,
    val alias:          String?     = null,
    val type:           String?     = null,
    val expirationDate: Long?       = null,
    val lastDigits:     String?     = null,
    val preferredCard:  Boolean?    = null,
    val state:          String?     = null
)
