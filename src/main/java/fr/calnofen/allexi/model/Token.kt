package fr.calnofen.allexi.model

/**
 * Jeton d'accès au hub (réponse du serveur d'authentification, lue par Gson).
 * expires_in is in seconds.
 */
class Token(
    val access_token:   String? = null,
    val refresh_token:  String? = null,
    val expires_in:     Long?   = null
)
