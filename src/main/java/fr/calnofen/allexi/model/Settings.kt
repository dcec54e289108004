package fr.calnofen.allexi.model

/**
 * Réglages d'une compagnie, tirés de ses spécificités. defaultPaymentOption 0 means no default;
 * heureservicedebut / heureservicefin are "HH:mm", "00:00" or null for no limit.
 */
class Settings(
    val defaultPaymentOption:   Int         = 0,
    val destinationRequired:    Boolean     = false,
    val estimatePrice:          Boolean     = false,
    val showPath:               Boolean     = false,
    val showArrivalTime:        Boolean     = false,
    val placesExclusion:        String?     = null,
    val keywordAirport:         String?     = null,
    val keywordTrainStation:    String?     = null,
    val heureservicedebut:      String?     = null,
    val heureservicefin:        String?     = null,
    fleet_position_enabled:     Boolean     = false
) {
    val fleetPositionEnabled: Boolean = fleet_position_enabled
}
