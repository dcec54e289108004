package fr.calnofen.allexi.model

/**
 * Taxi attribué à la course en cours, tel que l'écran de commande l'affiche. A driver position of
 * 0.0 means none.
 */
class TaxiModel {
    var brand:              String? = null
    var color:              String? = null
    var model:              String? = null
    var taxi:               String? = null
    var eta:                String? = null
    var driverLatitude:     Double  = 0.0
    var driverLongitude:    Double  = 0.0
    var state:              Int?    = null
    var description:        String? = null
}
