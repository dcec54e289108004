package fr.calnofen.allexi.command

import fr.calnofen.allexi.model.PlaceModel

/**
 * Demande radar envoyée au RadarThread.
 */
class RadarMessage {
    var inCommand: Boolean = false
    var placeModel: PlaceModel? = null
}
