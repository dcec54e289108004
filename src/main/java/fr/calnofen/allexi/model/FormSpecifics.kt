package fr.calnofen.allexi.model

/**
 * No property has a default or is nullable, so every value must be supplied.
 */
data class FormSpecifics(
    var statusCode:                 Int,
    var defaultPaymentOption:       Int,
    var defaultVehicleOption:       Int,
    var deferredOption:             String,
    var list:                       FormSpecificsSpeList,
    var settings:                   FormSpecificsSettings,
    var informations:               Informations,
    var messageEndBooking:          String
)
