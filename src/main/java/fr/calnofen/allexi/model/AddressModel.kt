package fr.calnofen.allexi.model

/**
 * Adresse de facturation "en compte" (Variables.ADDRESSES, dialogue d'adresse des réglages).
 */
class AddressModel {
    var id:             String? = null
    var company:        String? = null
    var street_number:  String? = null
    var address:        String? = null
    var postal_code:    String? = null
    var city:           String? = null
}
