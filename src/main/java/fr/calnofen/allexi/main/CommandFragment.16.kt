package fr.calnofen.allexi.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.components.geocoder.GeocoderBridge
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.TouchableMapFragment
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.getDouble

class CommandFragment  : Fragment(), OnMapReadyCallback, LifecycleObserver {

    companion object {
        /**
         * Held in the companion object, so the phase is shared by every instance of this fragment.
         */
        private var PANEL_CURRENT_PHASE: Int = 0
    }

    private var mMap: GoogleMap? = null

    var crosshairBtn: ImageButton? = null
    var crosshairShadow: ImageView? = null
    var mEndMarker: Marker? = null
    var mSearchbar: Searchbar? = null
    private var mToolbarTitle: TextView? = null
    private var foundTxt: TextView? = null
    private var mLibelle: TextView? = null
    var mStartMarker: Marker? = null
    private var mOrderingState: Int = 0
    private var mTaxiFound: Boolean = false

    private var mSlidingUpPanelAnchored = false
    private var mTaxiMarker: Taxi? = null

    private var mapFragment: TouchableMapFragment? = null
    private var mDestinationView: View? = null
    var mSlidingLayout: SlidingUpPanelLayout? = null

    /**
     * Fades the title out while sliding it down 16 dp, swaps the text, then fades it back in from
     * above. After that it reveals foundTxt when a taxi was found, or mLibelle otherwise.
     */
    private fun showToolbarTitle() {
        mToolbarTitle!!.animate().setStartDelay(150)
            .alpha(0f).setDuration(300).setInterpolator(BaseActivity.interpolatorIn)
        mToolbarTitle!!.animate().y(Utils.convertDpToPixel(16,  Variables.BASE_ACTIVITY))
            .setDuration(300)
            .setInterpolator(BaseActivity.interpolatorIn).withEndAction {
                if (mToolbarTitle != null) {
                    mToolbarTitle!!.text =
                        getString(com.welremex.tessa.demo.R.string.toolbar_action3)
                }
                // A zero-duration move places the title 16 dp above its rest position so the new
                // text slides in from the top.
                mToolbarTitle!!.animate()
                    .y(Utils.convertDpToPixel(-16, Variables.BASE_ACTIVITY))
                    .setDuration(0)
                    .setStartDelay(0).withEndAction {
                        mToolbarTitle!!.animate().setStartDelay(150)
                            .alpha(1f).y(0f).setDuration(300)
                            .setInterpolator(BaseActivity.interpolatorOut).start()
                        if (mTaxiFound) {
                            if (foundTxt != null)
                                foundTxt!!.visibility = View.VISIBLE
                            foundTxt!!.animate()
                                .y(Utils.convertDpToPixel(0, Variables.BASE_ACTIVITY))
                                .setDuration(300)
                                .setInterpolator(BaseActivity.interpolatorIn).start()

                        } else {
                            if (mLibelle != null)
                                mLibelle!!.visibility = View.VISIBLE
                            mLibelle!!.animate()
                                .y(Utils.convertDpToPixel(25, Variables.BASE_ACTIVITY))
                                .setDuration(300)
                                .setInterpolator(BaseActivity.interpolatorIn).start()
                        }

                    }.start()
            }.start()
    }

    /**
     * In phase 0 this centres on placeModel at zoom 14. Otherwise it frames the start marker
     * alone, or the bounds of the start, end and taxi markers. It returns without moving the
     * camera when there is no start marker.
     */
    private fun newCameraCenter(isFrom: Boolean = false, placeModel: PlaceModel? = null) {
        Utils.logw("CommandFragment", "newCameraCenter - isFrom = $isFrom - placeModel = $placeModel")
        var update: CameraUpdate? = null
        if (PANEL_CURRENT_PHASE == 0) {
            if (placeModel?.getLatLng() != null) {
                val cameraPosition: CameraPosition = CameraPosition.Builder()
                    .target(placeModel?.getLatLng()!!).zoom(14f).build()
                update = CameraUpdateFactory.newCameraPosition(cameraPosition)
            }
        } else {
            // This is 42% of the screen height, used as bottom padding while the panel is
            // anchored; a 2000 px tall screen gives 840 px.
            val canvas: Double =
                Utils.screenSize(Variables.BASE_ACTIVITY).y * 0.42

            if (mStartMarker != null) {
                if (mEndMarker == null && mTaxiMarker == null) {
                    if (mSlidingUpPanelAnchored) {
                        setMapPadding(0, 140, 0, canvas.toInt())

                        val cameraPosition: CameraPosition =
                            CameraPosition.Builder().target(mStartMarker!!.position)
                                .zoom(14f)
                                .build()
                        update = CameraUpdateFactory.newCameraPosition(cameraPosition)
                    } else {
                        val cameraPosition: CameraPosition =
                            CameraPosition.Builder().target(mStartMarker!!.position)
                                .zoom(14f)
                                .build()
                        update = CameraUpdateFactory.newCameraPosition(cameraPosition)
                        if (mSearchbar != null && mSearchbar!!.isVisible) {
                            if (mDestinationView != null && mDestinationView!!.visibility == View.VISIBLE) {
                                setMapPadding(0, 140, 0, mSlidingLayout!!.panelHeight)
                            } else {
                                setMapPadding(0, 82, 0, mSlidingLayout!!.panelHeight)
                            }
                        } else {
                            setMapPadding(0, 80, 0, mSlidingLayout!!.panelHeight)
                        }

                    }

                } else {
                    val builder = LatLngBounds.Builder()
                    // Ordering state 5 hides the start marker and leaves it out of the framed
                    // bounds, and state 4 does the same for the end marker. Each alpha is written
                    // only when it differs from the target value.
                    if (mOrderingState != 5) {
                        if (mStartMarker?.alpha != 1f)
                            mStartMarker?.alpha = 1f

                        builder.include(mStartMarker!!.position)
                    } else {
                        if (mStartMarker?.alpha != 0f)
                            mStartMarker?.alpha = 0f
                    }
                    if (mEndMarker != null
                        && mOrderingState != 4
                    ) {
                        if (mEndMarker?.alpha != 1f)
                            mEndMarker?.alpha = 1f

                        builder.include(mEndMarker!!.position)
                    } else {
                        if (mEndMarker?.alpha != 0f)
                            mEndMarker?.alpha = 0f
                    }

                    // The taxi is framed only when both of its coordinates are known.
                    if (mTaxiMarker != null && mTaxiMarker!!.latitude != null && mTaxiMarker!!.longitude != null) {
                        builder.include(
                            LatLng(
                                mTaxiMarker!!.latitude!!,
                                mTaxiMarker!!.longitude!!
                            )
                        )
                    }

                    val bounds = builder.build()

                    if (mSlidingUpPanelAnchored) {
                        // Adds a 50 dp margin around the framed markers so they do not touch the
                        // map edge.
                        update = CameraUpdateFactory.newLatLngBounds(bounds, dp2px(50.0))
                        setMapPadding(0, 140, 0, canvas.toInt())
                    } else {
                        update = CameraUpdateFactory.newLatLngBounds(bounds, dp2px(50.0))
                        if (mSearchbar != null && mSearchbar!!.isVisible) {
                            if (mDestinationView != null && mDestinationView!!.visibility == View.VISIBLE) {
                                setMapPadding(0, 140, 0, mSlidingLayout!!.panelHeight)
                            } else {
                                setMapPadding(0, 82, 0, mSlidingLayout!!.panelHeight)
                            }
                        } else {
                            setMapPadding(0, 80, 0, mSlidingLayout!!.panelHeight)
                        }
                    }
                }
            } else {
                return
            }
        }

        // update stays null in phase 0 without a place, and the camera is left where it is.
        if (update != null && mMap != null) {
            mMap!!.animateCamera(update,1000, NewCameraCenterCallback(isFrom, this))
        }
    }

    fun clearPolylines() {
        // Removes the route and the source and destination overlays together.
        MapUtils.clearDirection()
        MapUtils.clearSource()
        MapUtils.clearDest()
    }

    /**
     * Adding 0.5 rounds to the nearest pixel; 50 dp at density 2.625 gives 131.25 + 0.5, which
     * truncates to 131 px.
     */
    private fun dp2px(dp: Double): Int {
        val scale = resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        Utils.logd("CommandFragment", "onMapReady()")
        this.mMap = googleMap
        setMyLocation(true)
        // Rotation and tilt gestures are off, so the map stays north-up and flat under the
        // crosshair.
        this.mMap?.uiSettings?.isMyLocationButtonEnabled = false
        this.mMap?.uiSettings?.isRotateGesturesEnabled = false
        this.mMap?.uiSettings?.isMapToolbarEnabled = false
        this.mMap?.uiSettings?.isTiltGesturesEnabled = false
        this.mMap?.setMaxZoomPreference(19f)

        val context = context
        if (context != null) {
            this.mMap?.setMapStyle(MapUtils.getMapStyle(resources, context))
        }
        // Bottom padding leaves room for the panel; when logged out and outside phase 0, no
        // padding is set here.
        if (!prefs.loggedIn) {
            setMapPadding(0, 24, 0, dp2px(84.0))
        } else if (PANEL_CURRENT_PHASE == 0) {
            setMapPadding(0, 88, 0, dp2px(88.0))
        }

        // A saved coordinate of 0.0 counts as no saved position, so the map opens at zoom 6
        // instead of street-level zoom 14.
        val lastLat = BaseActivity.mPreferences.getDouble(Variables.MY_LOCATION.LAST_POS_LAT, 0.0)
        val lastLng = BaseActivity.mPreferences.getDouble(Variables.MY_LOCATION.LAST_POS_LNG, 0.0)
        val coord = LatLng(lastLat, lastLng)
        val cameraPosition: CameraPosition
        if (lastLat != 0.0 && lastLng != 0.0) {
            cameraPosition = CameraPosition.Builder().target(coord).zoom(14f).build()
        } else {
            cameraPosition = CameraPosition.Builder().target(coord).zoom(6f).build()
        }
        this.mMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // The radar thread is started only in phase 0.
        if (PANEL_CURRENT_PHASE == 0) {
            runRadarThread()
        }

        this.mMap?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
                // Markers are matched by title rather than by instance, so the start and end
                // markers need distinct titles.
                if (mStartMarker != null && marker.title == mStartMarker!!.title) {
                    if (mSearchbar != null)
                        mSearchbar!!.resetStartPlace()
                }
                if (mEndMarker != null && marker.title == mEndMarker!!.title) {

                    if (mSearchbar != null)
                        mSearchbar!!.resetEndPlace()
                }
            }

            override fun onMarkerDrag(marker: Marker) {}
            override fun onMarkerDragEnd(marker: Marker) {
                // isFirst stays true unless the dragged marker's title matches the end marker, so
                // the geocoder result is applied to the start place by default.
                var isFirst = true
                if (mStartMarker != null && marker.title == mStartMarker?.title) {
                    if (mSearchbar != null)
                        mSearchbar!!.setDepartProgressVisible()
                }
                if (mEndMarker != null && marker.title == mEndMarker?.title) {
                    isFirst = false
                    if (mSearchbar != null)
                        mSearchbar!!.setArriveeProgressVisible()
                }

                Utils.logd(
                    "CommandFragment", "[GEOCODER] Récupération adresse geocoder suite déplacement maker ${
                        if (isFirst) "départ" else "arrivée"
                    } en phase de commande"
                )
                // Reverse-geocodes the dropped position; the address comes back through
                // mResultReceiver.
                GeocoderBridge.INSTANCE.getFromLocation(
                    requireContext(),
                    mResultReceiver,
                    PlaceModel(marker.position.latitude, marker.position.longitude),
                    isFirst,
                    true
                )

            }
        })

        setMapStateListener()


        // checkGPS runs only when fine or coarse location is granted; otherwise
        // FAB_POSITION_CLICKED is set instead.
        if (ActivityCompat.checkSelfPermission(
                Variables.BASE_ACTIVITY,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                Variables.BASE_ACTIVITY,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Variables.FAB_POSITION_CLICKED = true
            Utils.logd(
                "CommandFragment",
                "FAB_POSITION_CLICKED = " + Variables.FAB_POSITION_CLICKED
            )
        } else {
            checkGPS(Variables.BASE_ACTIVITY)
        }

    }

    /**
     * Returns the crosshair to its rest offset and fades its shadow out.
     */
    fun updateCrosshair() {
        crosshairBtn!!
            .animate()
            .translationY(0f)
            .translationX(0f)
            .setDuration(100)
            .setInterpolator(BaseActivity.interpolatorOut)
            .start()
        crosshairShadow?.animate()
            ?.alpha(0f)
            ?.setDuration(200)
            ?.start()
    }

    private fun setMapStateListener() {
        // Needs both mMap and mapFragment, so it can only run once onMapReady has stored the map.
        DispatchTouchCrosshairCenter(mMap!!, mapFragment!!, Variables.BASE_ACTIVITY, this)
    }
}
