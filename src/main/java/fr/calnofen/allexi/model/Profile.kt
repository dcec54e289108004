package fr.calnofen.allexi.model

/**
 * Profil de l'abonné ("subscriber.profile" à la connexion, gardé en JSON dans la préférence
 * "profile"). deferredPayment 1 allows invoicing, on the allowedDays code (see Utils.isAllowedDay)
 * and within the timetables, "HH:mm:ss".
 */
data class Profile(
    val deferredPayment:    Int?        = null,
    val allowedDays:        Int?        = null,
    val timetables:         Timetables? = null
) {
    data class Timetables(val items: List<Timetable>? = null)

    data class Timetable(val start: String? = null, val end: String? = null)
}
