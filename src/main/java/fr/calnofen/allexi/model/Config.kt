package fr.calnofen.allexi.model

/**
 * "config" de l'abonné renvoyée à la connexion (lue par Gson).
 */
class Config(
    val akosCBEnabled: Boolean? = null
)
