package fr.calnofen.allexi.utils

import java.util.Calendar
import java.util.TimeZone

object TimeUtils {

    /**
     * Décalage horaire de l'appareil en minutes, compté comme un navigateur le donne
     * (UTC - heure locale) : -60 à Paris en hiver, -120 en été.
     */
    fun getTimezoneOffsetMinutes(): Int {
        return -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
    }

    /**
     * Ajoute [amount] unités du champ Calendar [field] (Calendar.MINUTE...) au timestamp [time]
     */
    fun addTimeToDatetime(time: Long, field: Int, amount: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar.add(field, amount)
        return calendar.timeInMillis
    }
}
