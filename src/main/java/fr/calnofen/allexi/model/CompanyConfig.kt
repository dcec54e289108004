package fr.calnofen.allexi.model

/**
 * Config d'une compagnie. The four lists come from the spécificités spe1..spe4, in this order.
 * payments and vehicles are replaced by those of the companies available at the pickup
 * (multi-groupement).
 */
data class CompanyConfig(
    val groupid:        Int,
    val name:           String,
    val phone:          String,
    val settings:       Settings,
    var payments:       List<Spe.Value>,
    var vehicles:       List<Spe.Value>,
    val passengers:     List<Spe.Value>,
    @get:JvmName("constraintList")
    val constraints:    List<Spe.Value>
) {
    fun getConstraints(): List<Spe.Value> = constraints
}
