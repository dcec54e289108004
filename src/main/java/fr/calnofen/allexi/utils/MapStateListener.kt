/*
 * Turns the map's camera callbacks and the fragment's touches into four abstract events, replacing
 * any listeners set there before. A settle Runnable is posted after camera idle or release and
 * dropped on each move or touch.
 */
package fr.calnofen.allexi.utils

import android.os.Handler
import com.google.android.gms.maps.GoogleMap
import fr.calnofen.allexi.main.BaseActivity

/**
 * Suit l'état de la carte : touchée puis relâchée par l'utilisateur, en mouvement (unsettled),
 * puis immobile (settled) une fois la caméra arrêtée et la carte relâchée depuis SETTLE_DELAY ms.
 */
abstract class MapStateListener(map: GoogleMap, fragment: TouchableMapFragment, activity: BaseActivity) {

    private val handler = Handler(activity.mainLooper)
    private var mapTouched = false
    private var mapSettled = true
    /**
     * Checks again when it runs: a touch in the meantime or an earlier settle makes it do nothing,
     * so onMapSettled fires once per unsettle.
     */
    private val settle = Runnable {
        if (!mapTouched && !mapSettled) {
            mapSettled = true
            onMapSettled()
        }
    }

    init {
        map.setOnCameraMoveListener {
            handler.removeCallbacks(settle)
            unsettle()
        }
        // While a finger is down the idle is ignored; onRelease posts the settle instead.
        map.setOnCameraIdleListener {
            if (!mapTouched) handler.postDelayed(settle, SETTLE_DELAY)
        }
        fragment.touchListener = object : TouchableMapFragment.OnTouchListener {
            override fun onTouch() {
                mapTouched = true
                handler.removeCallbacks(settle)
                unsettle()
                onMapTouched()
            }

            override fun onRelease() {
                mapTouched = false
                onMapReleased()
                handler.postDelayed(settle, SETTLE_DELAY)
            }
        }
    }

    /**
     * Only the first move or touch after settling reports onMapUnsettled.
     */
    private fun unsettle() {
        if (mapSettled) {
            mapSettled = false
            onMapUnsettled()
        }
    }

    abstract fun onMapTouched()
    abstract fun onMapReleased()
    abstract fun onMapSettled()
    abstract fun onMapUnsettled()

    companion object {
        private const val SETTLE_DELAY = 500L
    }
}
