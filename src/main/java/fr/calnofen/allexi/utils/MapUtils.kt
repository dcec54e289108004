package fr.calnofen.allexi.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import fr.calnofen.allexi.config.ConfigData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Calculs de géométrie pour les taxis, et bulles d'horaires (départ, arrivée) sur l'itinéraire
 */
object MapUtils {

    private const val EARTH_RADIUS_KM = 6371.0

    // Style sombre de la carte, appliqué en thème nuit
    private const val NIGHT_STYLE = """[
        {"elementType":"geometry","stylers":[{"color":"#242f3e"}]},
        {"elementType":"labels.text.fill","stylers":[{"color":"#d0d0d0"}]},
        {"elementType":"labels.text.stroke","stylers":[{"color":"#242f3e"}]},
        {"featureType":"road","elementType":"geometry","stylers":[{"color":"#38414e"}]},
        {"featureType":"water","elementType":"geometry","stylers":[{"color":"#17263c"}]}
    ]"""

    private var sourceMarker: Marker? = null
    private var destMarker: Marker? = null

    fun getRandomBearing(): Float {
        return Random.nextFloat() * 360f
    }

    /**
     * Vitesse en km/h pour une distance en km parcourue en un temps en heures
     */
    fun getSpeed(distanceKm: Double, hours: Double): Double {
        return distanceKm / hours
    }

    /**
     * Distance à vol d'oiseau en km (formule de haversine)
     */
    fun getDistanceFromLatLonInKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return EARTH_RADIUS_KM * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * Cap en degrés (0 = nord, 90 = est) pour aller de [from] à [to]
     */
    fun getBearing(from: LatLng, to: LatLng): Float {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLon = Math.toRadians(to.longitude - from.longitude)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return ((Math.toDegrees(atan2(y, x)) + 360) % 360).toFloat()
    }

    /**
     * Place les bulles d'horaires : l'heure de départ [time] au départ, et l'heure d'arrivée
     * (départ + [duration] en secondes) à la destination quand la durée est connue et que la
     * compagnie affiche l'heure d'arrivée (settings.showArrivalTime).
     */
    fun setInfoWindows(context: Context, map: GoogleMap, source: LatLng?, dest: LatLng?, time: Long, duration: Long?) {
        clearSource()
        clearDest()
        if (source != null) {
            sourceMarker = map.addMarker(MarkerOptions().position(source).icon(timeIcon(context, time)))
        }
        if (dest != null && duration != null && ConfigData.currentCompanyConfig.settings.showArrivalTime) {
            destMarker = map.addMarker(MarkerOptions().position(dest).icon(timeIcon(context, time + duration * 1000)))
        }
    }

    /**
     * Met à jour les horaires des bulles déjà placées
     */
    fun updateTime(context: Context, time: Long, duration: Long?) {
        sourceMarker?.setIcon(timeIcon(context, time))
        if (duration != null) destMarker?.setIcon(timeIcon(context, time + duration * 1000))
    }

    fun clearDirection() {
        MapAnimator.instance?.removeRoute()
    }

    fun clearSource() {
        sourceMarker?.remove()
        sourceMarker = null
    }

    fun clearDest() {
        destMarker?.remove()
        destMarker = null
    }

    /**
     * Style sombre en thème nuit, style par défaut (null) sinon
     */
    fun getMapStyle(resources: Resources, context: Context?): MapStyleOptions? {
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) MapStyleOptions(NIGHT_STYLE) else null
    }

    private fun timeIcon(context: Context, time: Long): BitmapDescriptor {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        format.timeZone = Utils.getParisTimeZone()
        return BitmapDescriptorFactory.fromBitmap(IconGenerator(context).makeIcon(format.format(Date(time))))
    }
}
