package fr.calnofen.allexi.model

/**
 * Compagnie qui répond à une adresse de départ (réponse AVAILABLE, lue par Gson).
 */
class Available(
    val id:             Int                 = 0,
    val name:           String              = "",
    val specificities:  Array<Spe.Value>    = emptyArray()
)
