package fr.calnofen.allexi.model

/**
 * Réservation à ajouter au calendrier : date (ms), départ et destination.
 */
class CalendarModel(
    val time:   Long,
    val from:   String?,
    val to:     String?
)
