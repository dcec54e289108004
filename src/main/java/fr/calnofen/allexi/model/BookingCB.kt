package fr.calnofen.allexi.model

/**
 * Course payée par carte dans l'app ("booking" de la réponse BOOKING_CB, lue par Gson).
 * preauthAmount is read back with getStringExtra, so it is kept as a String whatever JSON type it
 * comes in.
 */
data class BookingCB(
    val preauthSecureMode:  Boolean?    = null,
    val hubId:              String?     = null,
    val preauthAmount:      String?     = null,
    val preauthRedirectUrl: String?     = null
)
