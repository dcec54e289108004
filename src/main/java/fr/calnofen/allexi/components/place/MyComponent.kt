package fr.calnofen.allexi.components.place

/**
 * Une partie d'adresse (rue, ville) lue dans les composants d'adresse d'un lieu
 */
data class MyComponent(var value: String = "")
