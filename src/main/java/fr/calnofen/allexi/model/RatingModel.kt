package fr.calnofen.allexi.model

/**
 * Critère de notation d'une course ; rating 0 = pas encore noté.
 */
class RatingModel {
    var id:     String  = ""
    var title:  String  = ""
    var rating: Float   = 0f
}
