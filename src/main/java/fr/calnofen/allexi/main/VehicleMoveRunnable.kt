/*
 * Animates a taxi marker from a start point to a final location, one step per run. It reposts
 * itself on the handler every 20 ms until the duration has passed. Each step moves the marker and
 * also writes the current position into the Taxi object. On the last step it clears taxi.inMove
 * and shows or hides the marker according to hideMarker.
 */
package fr.calnofen.allexi.main

import android.location.Location
import android.os.Handler
import android.os.SystemClock
import android.view.animation.AccelerateDecelerateInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import fr.calnofen.allexi.model.Taxi

/**
 * The start coordinates are nullable but are force-unwrapped on each run, so null throws on the
 * first frame.
 */
class VehicleMoveRunnable(
        private val start: Long,
        private val duration: Float,
        private val interpolator: AccelerateDecelerateInterpolator,
        private val latitude: Double?,
        private val finalPosition: Location,
        private val longitude: Double?,
        private val marker: Marker,
        private val taxi: Taxi,
        private val handler: Handler,
        private val hideMarker: Boolean
        ) : Runnable {

    var elapsed: Long = 0
    var t: Float = 0f
    var v: Float = 0f

    override fun run() {
        elapsed = SystemClock.uptimeMillis() - start
        // t is the elapsed fraction of duration. For example, 250 ms of 1000 gives t = 0.25, a
        // quarter of the way. A frame late after the end stops at the final position (t = 1).
        t = minOf(elapsed / duration, 1f)
        v = interpolator.getInterpolation(t)

        // Straight linear interpolation: going from 43.0 to 43.2 at t = 0.25 gives 43.0 × 0.75 +
        // 43.2 × 0.25 = 43.05.
        val lat: Double = latitude!! * (1 - t) + finalPosition.latitude * t
        val lng: Double = longitude!! * (1 - t) + finalPosition.longitude * t
        val latLng = LatLng(lat, lng)

        marker.position = latLng
        taxi.latitude = latLng.latitude
        taxi.longitude = latLng.longitude

        if (t < 1.0f) {
            // The 20 ms delay gives about 50 position updates per second.
            handler.postDelayed(this, 20)
        } else {
            // The final frame runs with t clamped to 1, so the marker ends exactly on
            // finalPosition before inMove is cleared.
            taxi.inMove = false

            marker.isVisible = !hideMarker
        }
    }

}
