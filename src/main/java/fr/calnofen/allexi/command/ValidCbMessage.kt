package fr.calnofen.allexi.command

/**
 * Demande de vérification de la pré-autorisation CB d'une course, envoyée au CheckValidCbManager.
 */
class ValidCbMessage {
    var hubId: String? = null
}
