package fr.calnofen.allexi.model

/**
 * Pays de la liste countries_code : code ISO (number), nom et indicatif.
 */
class CountriesModel {
    var number:     String = ""
    var name:       String = ""
    var dialCode:   String = ""
}
