/*
 * Holds the one route shown on a GoogleMap: animateRoute first calls removeRoute, draws the full
 * path, then grows a second polyline point by point with a ValueAnimator; removeRoute cancels that
 * animator and removes both polylines.
 */
package fr.calnofen.allexi.utils

import android.animation.ValueAnimator
import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.welremex.tessa.demo.R

/**
 * Trace l'itinéraire sur la carte : le trajet complet en gris, puis le trajet parcouru en couleur
 * d'accent, du départ jusqu'à l'arrivée. MapUtils.clearDirection() l'efface.
 */
class MapAnimator private constructor() {

    private var animator: ValueAnimator? = null
    private var backgroundPolyline: Polyline? = null
    private var foregroundPolyline: Polyline? = null

    fun animateRoute(map: GoogleMap, route: List<LatLng>, context: Context) {
        removeRoute()
        // With fewer than two points nothing is drawn, yet the old route is already gone.
        if (route.size < 2) return
        val width = context.convertDpToPx(4f)
        backgroundPolyline = map.addPolyline(PolylineOptions().addAll(route).width(width)
            .color(ContextCompat.getColor(context, R.color.grey_450)))
        val foreground = map.addPolyline(PolylineOptions().add(route[0]).width(width)
            .color(ContextCompat.getColor(context, R.color.colorAccent)))
        foregroundPolyline = foreground
        // The value is a point count and the subList end is exclusive, so 1 shows only the start
        // and route.size shows the whole route.
        animator = ValueAnimator.ofInt(1, route.size).apply {
            duration = ROUTE_ANIMATION_DURATION
            addUpdateListener { foreground.setPoints(route.subList(0, it.animatedValue as Int)) }
            start()
        }
    }

    internal fun removeRoute() {
        // Cancelled before the lines go, so no pending update calls setPoints on a removed
        // polyline.
        animator?.cancel()
        animator = null
        backgroundPolyline?.remove()
        backgroundPolyline = null
        foregroundPolyline?.remove()
        foregroundPolyline = null
    }

    companion object {
        private const val ROUTE_ANIMATION_DURATION = 1500L
        val instance: MapAnimator? = MapAnimator()
    }
}
