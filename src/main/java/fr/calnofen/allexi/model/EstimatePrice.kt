/*
 * Holds one price estimate as a mutable object whose properties all start as null, so any value
 * never assigned stays null; toString spells out every property by name, and a nested enum lists
 * three display kinds.
 */
package fr.calnofen.allexi.model

class EstimatePrice {
    var id:                 String?         = null
    var totalAmount:        Double?         = null
    var approachAmount:     Double?         = null
    var rideAmount:         Double?         = null
    var flatRateAmount:     Double?         = null
    var pickUpAmount:       Double?         = null
    var distance:           Long?           = null
    var duration:           Long?           = null
    var display:            String?         = null
    var lowPriceRange:      Double?         = null
    var highPriceRange:     Double?         = null
    /**
     * Kept as a plain String, so it is not tied to the DisplayType enum and may hold any text.
     */
    var displayType:        String?         = null
    var path:               String?         = null


    override fun toString(): String
    {
        return "EstimatePrice(id=$id, totalAmount=$totalAmount, approachAmount=$approachAmount, " +
                "rideAmount=$rideAmount, flatRateAmount=$flatRateAmount, pickUpAmount=$pickUpAmount, " +
                "distance=$distance, duration=$duration, display=$display, " +
                "lowPriceRange=$lowPriceRange, highPriceRange=$highPriceRange, " +
                "displayType=$displayType, path=$path)"
    }

    enum class DisplayType{
        RANGE, FLAT_RATE, UNDERTAKE
    }
}
