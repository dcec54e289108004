package fr.calnofen.allexi.model

import com.google.gson.annotations.SerializedName

/**
 * Abonné connecté ("subscriber" de la réponse LOGIN, lu par Gson).
 */
class User(
    val usr_id:             Int?        = null,
    val usr_firstname:      String?     = null,
    val usr_lastname:       String?     = null,
    val usr_mobile:         String?     = null,
    val usr_email:          String?     = null,
    val usr_country:        String?     = null,
    @SerializedName("akosCBUser")
    val isAkosCBUser:       Boolean?    = null,
    val subscriber_code:    String?     = null,
    val service_code:       String?     = null,
    val profile:            Profile?    = null,
    val config:             Config?     = null
)
