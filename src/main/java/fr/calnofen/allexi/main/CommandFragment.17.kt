package fr.calnofen.allexi.main

import android.location.Location
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.network.ConfigRequest
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.TokenRequest
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.putDouble
import kotlin.concurrent.thread

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    companion object {
        private const val TAG = "CommandFragment"

        /**
         * Kept in the companion, so the phase is shared by every instance of this fragment.
         */
        private var PANEL_CURRENT_PHASE     = 0
        private var IS_SEARCHING_FROM   = false
    }
    /**
     * Variables
     */
    private var mTaxiMarker : Taxi?     = null
    private var mStartMarker: Marker?   = null
    private var mEndMarker: Marker?     = null
    private var mMap: GoogleMap?        = null

    /**
     * Variables Panel Address
     */
    private var mSearchbar: Searchbar?  = null
    private var mAddressEditText : EditText? = null

    /**
     * UI
     */
    private var noCoverageLayout: View? = null
    private var actionsLayout: View?    = null

    /**
     * Appeler /radar pour obtenir les taxis de la zone visible
     */
    fun requestRadar(inCommand: Boolean = false) {
        thread {
            /**
             * Vérifie le token ou en demande un nouveau
             */
            if (!TokenRequest.accessTokenIsValid() && !TokenRequest.accesToken(true)) {
                if(!TokenRequest.accesToken()) {
                    Utils.loge(TAG, "Impossible de r\u00e9cup\u00e9rer le token")
                    return@thread
                }
            }

            // The token calls run on the worker thread, but map projection and camera must be read
            // on the UI thread. If the fragment has no activity, nothing is sent.
            activity?.runOnUiThread {
                Utils.loge(TAG,"RADAR")

                // Throws if the map is not ready yet; mMap is not null-checked here.
                val farRight = mMap!!.projection.visibleRegion.farRight
                val nearLeft = mMap!!.projection.visibleRegion.nearLeft

                // Distance (haversine) entre les coins de la zone visible, en mètres, divisée par 2
                val dLat = Math.toRadians(nearLeft.latitude - farRight.latitude)
                val dLng = Math.toRadians(nearLeft.longitude - farRight.longitude)
                val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(farRight.latitude)) * Math.cos(Math.toRadians(nearLeft.latitude)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2)
                // Half the haversine distance between the visible corners, in metres (3958.75
                // miles times 1609 m per mile is the Earth radius). A 10 km diagonal gives a
                // radius of 5000.
                val radius = ((2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 3958.75 * 1609).toFloat() / 2).toInt()

                BaseActivity.mPreferences.getString("subscriber_code", null)

                Network.request(Network.Builder.getHub(URL.RADAR)
                        .setTag(UrlTag.RADAR)
                        .addHeaders("Authorization", "Bearer " + Variables.TOKEN.TOKEN?.access_token)
                        .addHeaders("Domain-Id", "capitoletaxi")
                        .addQueryParameter("latitude", mMap!!.cameraPosition.target.latitude.toString())
                        .addQueryParameter("longitude", mMap!!.cameraPosition.target.longitude.toString())
                        .addQueryParameter("radius", radius.toString()))
                        .getAsOkHttpResponseAndJSONArray(CommandFragmentRequestRadarListener(inCommand, this))
            }
        }
    }

    /***
     * Update : Liste des entreprises sur une zone
     */
    private fun getAvailable(latLng: LatLng?) {
        // Only used with multiple groups or national coverage. A null position is ignored.
        if(!ConfigData.multiGroups && !ConfigData.couvertureNationale)
            return
        latLng ?: return
        thread {
            // The three lists are refreshed only when the request reports success.
            if(ConfigRequest.getAvailable(latLng)) {
                runOnUI {
                    updateAvailableCompanies()
                    updatePayments()
                    updateVehicles()
                }
            }
        }
    }

    fun baseActivityCall1() {
        // A null edit text compares null with 0 and skips this block.
        if (mAddressEditText?.text?.length == 0) {
            if (IS_SEARCHING_FROM) {
                Utils.logw(TAG, "baseActivityCall1() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
                setPanelPhase(0)
            }
            else {
                mEndMarker?.remove()
                mEndMarker = null
            }
        }
        setSearchAddress(false, true)
        mSearchbar?.setVisible()
        changeInfoMsgVisibility(true)
        newCameraCenter()
    }

    fun baseActivityCall2() {
        Utils.logw(TAG, "baseActivityCall2() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
        runOnUI {
            setPanelPhase(0)
        }
    }

    fun baseActivityCall3() {
        runOnUI {
            // The marker is removed from the map before its reference is dropped, otherwise it
            // would stay drawn.
            mTaxiMarker?.marker?.remove()
            mTaxiMarker = null
            Utils.logw(TAG, "baseActivityCall3() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")
            setPanelPhase(0)
        }
    }

    /**
     * Masque les actions et affiche le message hors couverture
     */
    fun disableCommandPanel() {
        runOnUI {
            actionsLayout?.visibility = View.GONE
            noCoverageLayout?.visibility = View.VISIBLE
        }
    }
    /**
     * Affiche les actions et masque le message hors couverture
     */
    fun enableCommandPanel() {
        runOnUI {
            actionsLayout?.visibility = View.VISIBLE
            noCoverageLayout?.visibility = View.GONE
        }
    }

    /**
     * Définir le padding de la carte (left, top, right en dp, bottom en px)
     */
    private fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Left, top and right are converted from dp, while bottom is already in pixels. All four
        // get a 4 dp margin.
        mMap?.setPadding(
                dp2px((left + 4).toDouble()), dp2px((top + 4).toDouble()),
                dp2px((right + 4).toDouble()), bottom + dp2px(4.0))
    }

    private var crosshairBtn: ImageButton? = null
    private var crosshairShadow: ImageView? = null

    /**
     * Affiche ou masque le viseur au centre de la carte
     */
    private fun setCrosshairVisible(b: Boolean) {
        if (b) {
            if (mMap != null) {
                setMyLocation(true)
                // Top is 88 dp plus the 4 dp margin, and bottom is 88 dp plus 4 dp. The padding
                // stays symmetric, so the crosshair sits on the camera target.
                setMapPadding(0, 72 + 16, 0,
                        dp2px(88.0))
                mStartMarker?.let {
                    // Reads the start marker's position before it is removed below.
                    mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                            .target(it.position)
                            .zoom(14f)
                            .build()))
                }
            }
            mStartMarker?.remove()
            mStartMarker = null
            // The end marker is hidden with alpha instead of removed, so the hide branch can bring
            // it back at alpha 1.
            mEndMarker?.alpha = 0f
            crosshairBtn?.visibility = View.VISIBLE
            crosshairBtn?.animate()?.alpha(1f)?.setDuration(100)?.start()
        }
        else {
            setMyLocation(false)
            mEndMarker?.let { it.alpha = 1f }
            // GONE is set only after the fade-out ends, otherwise the button would vanish without
            // animating.
            crosshairBtn?.animate()?.alpha(0f)?.setDuration(100)?.withEndAction { crosshairBtn?.visibility = View.GONE }?.start()
            crosshairShadow?.animate()?.alpha(0f)?.start()
            // The start marker is rebuilt from the searchbar's place, not from the removed marker.
            setStartMarker(mSearchbar?.startPlace)
        }
    }

    /**
     * Enregistre la dernière position et recentre la carte si le panneau est en phase 0
     */
    fun setLocation(location: Location?) {
        if (location != null && mMap != null) {
            val latLng = LatLng(location.latitude, location.longitude)
            // The position is saved in every phase, but the camera follows only in phase 0,
            // keeping the current zoom.
            BaseActivity.mPreferences.edit()
                    .putDouble(Variables.MY_LOCATION.LAST_POS_LAT, location.latitude)
                    .putDouble(Variables.MY_LOCATION.LAST_POS_LNG, location.longitude)
                    .apply()
            if (PANEL_CURRENT_PHASE == 0) {
                val position = CameraPosition.Builder()
                        .target(latLng)
                        .zoom(mMap!!.cameraPosition.zoom)
                        .build()
                mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))
            }
        }
    }

}
