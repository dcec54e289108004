package fr.calnofen.allexi.main

import com.google.android.gms.maps.GoogleMap

/**
 * Runs once the camera has reached its new centre. The radar reads the visible part of the map, so
 * a new pickup in phase 0 asks for the taxis around it only once the camera has got there.
 */
class NewCameraCenterCallback(
        private val isFrom: Boolean,
        private val commandFragment: CommandFragment
) : GoogleMap.CancelableCallback {

    override fun onFinish() {
        if (isFrom && CommandFragment.PANEL_CURRENT_PHASE == CommandFragment.PANEL_PHASE_IDLE) commandFragment.requestRadarThread()
    }

    override fun onCancel() {
    }
}
