package fr.calnofen.allexi.model

import com.google.android.gms.maps.model.Marker

/**
 * Taxi affiché sur la carte (radar ou taxi suivi). Two taxis are the same when their cabId is.
 * isInMove and inMove are one flag, under the two names the callers use.
 */
class Taxi(
    val cabId:          String?,
    var latitude:       Double?,
    var longitude:      Double?,
    val companyName:    String,
    var currentTime:    Long
) {
    var marker: Marker? = null
    var startRotation: Float = 0f
    @set:JvmName("setIsInMove")
    var isInMove: Boolean = false
    var inMove: Boolean
        get() = isInMove
        set(value) { isInMove = value }
    var isInRotation: Boolean = false

    override fun equals(other: Any?): Boolean = other is Taxi && other.cabId == cabId

    override fun hashCode(): Int = cabId.hashCode()
}
