/*
 * Turns map gestures into command-screen behaviour. It acts only when the fragment allows map
 * touch and, for most steps, only in the idle panel phase. A touch lifts the crosshair and marks
 * the move as the user's own, clearing isFromSearch. When the map settles, the crosshair is
 * updated and a reverse-geocode of the camera centre is sent to the fragment's result receiver.
 * With touch disabled, settling refreshes the taxi radar when the user is not logged in.
 */
package fr.calnofen.allexi.main

import com.google.android.gms.maps.GoogleMap
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.geocoder.GeocoderBridge
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.MapStateListener
import fr.calnofen.allexi.utils.TouchableMapFragment
import fr.calnofen.allexi.utils.Utils

/**
 * The activity argument is nullable but is force-unwrapped for the base class, so passing null
 * throws at construction.
 */
class CommandMapStateListener(
        private val commandFragment: CommandFragment,
        map: GoogleMap,
        fragment: TouchableMapFragment,
        activity: BaseActivity?
) : MapStateListener(map, fragment, activity!!) {

    override fun onMapReleased() {
    }

    override fun onMapTouched() {
        if (commandFragment.mIsMapTouchEnabled) {
            if (CommandFragment.PANEL_CURRENT_PHASE == CommandFragment.PANEL_PHASE_IDLE) {

                // Clearing this flag marks the coming camera move as the user's own. onMapSettled
                // relies on it to decide whether to geocode.
                commandFragment.isFromSearch = false
                Utils.logd("CommandFragment", "onMapTouched : isFromSearch = ${commandFragment.isFromSearch}")

                // crosshairBtn is force-unwrapped, so a touch in the idle phase before the view
                // exists throws.
                commandFragment.crosshairBtn!!.animate()
                        .translationY(-30f)
                        .translationX(-10f)
                        .setDuration(300)
                        .setInterpolator(BaseActivity.interpolatorIn)
                        .start()
                commandFragment.crosshairShadow?.animate()?.alpha(0.4f)?.setDuration(200)?.start()

            } else {
                // Outside the idle phase, touching the map collapses the panel instead of moving
                // the pin.
                commandFragment.mSlidingLayout?.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            }
        }
    }

    override fun onMapSettled() {

        Utils.logd("CommandFragment", "MapStateListener - onMapSettled()")

        // A hidden panel is brought back to collapsed on every settle, whether or not touch is
        // enabled.
        if (commandFragment.mSlidingLayout?.panelState == SlidingUpPanelLayout.PanelState.HIDDEN) {
            commandFragment.mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }

        if (commandFragment.mIsMapTouchEnabled) {

            if (CommandFragment.PANEL_CURRENT_PHASE == CommandFragment.PANEL_PHASE_IDLE) {

                commandFragment.updateCrosshair()

                // A move that came from a search result already has its address, so the geocode is
                // skipped.
                if (!commandFragment.isFromSearch) {
                    // L'utilisateur s'est servi du pin de départ pour positionner le départ

                    commandFragment.mSearchbar?.setDepartProgressVisible()

                    Utils.logd("CommandFragment", "[GEOCODER] Récupération adresse geocoder suite déplacement pin sur la carte")
                    // The camera target is the spot under the crosshair, which becomes the
                    // departure point.
                    val latLng = PlaceModel(commandFragment.mMap!!.cameraPosition.target.latitude, commandFragment.mMap!!.cameraPosition.target.longitude)
                    GeocoderBridge.INSTANCE.getFromLocation(commandFragment.requireContext(), commandFragment.mResultReceiver, latLng, true)
                }
            }

        } else {
            // prefs comes from the base listener. The radar is refreshed here only for a user who
            // is not logged in.
            if (!prefs.loggedIn) commandFragment.runRadarThread()
        }
    }

    override fun onMapUnsettled() {
    }
}
