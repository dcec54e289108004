/*
 * Models a form configuration as nested data classes: the outer class requires its status, default
 * options, deferred option and end-of-booking message, and groups four optional specificity slots,
 * a set of feature settings and company details. Unlike the outer class, each nested class gives
 * every property a default, so it can be built with no arguments.
 */
package fr.calnofen.allexi.model

data class FormSpecifics(
    var statusCode:                 Int,
    var defaultPaymentOption:       Int,
    var defaultVehicleOption:       Int,
    var deferredOption:             String,
    var list:                       FormSpecificsSpeList,
    var settings:                   FormSpecificsSettings,
    var informations:               Informations,
    var messageEndBooking:          String
) {
    /** Les quatre listes de spécificités (voir CompanyConfig pour leur rôle) */
    data class FormSpecificsSpeList(
        var spe1:   Spe? = null,
        var spe2:   Spe? = null,
        var spe3:   Spe? = null,
        var spe4:   Spe? = null
    )

    /**
     * Built without arguments, every flag is false and every text null, so a setting left unset
     * stays off; poiList is typed Any?, so its shape is not checked here.
     */
    data class FormSpecificsSettings(
        var poiList:                    Any?        = null,
        var multiGroups:                Boolean     = false,
        var couvertureNationale:        Boolean     = false,
        var messageAppNationale:        String?     = null,
        var activationCompteParSMS:     Boolean     = false,
        var saisieCodePromo:            Boolean     = false,
        var destinationRequired:        Boolean     = false,
        var estimatePrice:              Boolean     = false,
        var showPath:                   Boolean     = false,
        var showArrivalTime:            Boolean     = false,
        var places_excl:                String?     = null,
        var keyword_airport:            String?     = null,
        var keyword_train_station:      String?     = null,
        var heureservicedebut:          String?     = null,
        var heureservicefin:            String?     = null,
        var fleet_position_enabled:     Boolean     = false
    )

    /** Coordonnées de la compagnie ; groupid 0 means none, which blocks ordering */
    data class Informations(
        var groupid:        Int     = 0,
        var name:           String  = "",
        var phone:          String  = "",
        var description:    String  = "",
        var address:        String  = "",
        var mail:           String  = "",
        var site:           String  = ""
    ) {
        // Blank counts as no title: an empty name or one of only spaces such as "  " returns
        // false.
        fun hasTitle(): Boolean = name.isNotBlank()
    }
}
