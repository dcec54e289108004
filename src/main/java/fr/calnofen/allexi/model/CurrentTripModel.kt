package fr.calnofen.allexi.model

/**
 * Course en cours enregistrée en base (table trip). id 0 = commande immédiate, -1 = réservation.
 */
class CurrentTripModel {
    var id:             Int     = 0
    var passengers:     String? = null
    var luggages:       String? = null
    var payment:        String? = null
    var price:          String? = null
    var comment:        String? = null
    var fromStr:        String? = null
    var toStr:          String? = null
    var fromPos_lat:    Double  = 0.0
    var fromPos_lng:    Double  = 0.0
    var toPos_lat:      Double  = 0.0
    var toPos_lng:      Double  = 0.0
}
