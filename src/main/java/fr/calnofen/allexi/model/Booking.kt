package fr.calnofen.allexi.model

/**
 * Course créée ou modifiée ("booking" de la réponse BOOKING, lue par Gson).
 */
data class Booking(
    val id: Int? = null
)
