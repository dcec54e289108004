package fr.calnofen.allexi.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.command.RadarMessage
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.main.search.SearchViewPager
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.putDouble
import org.json.JSONObject

/**
 * Hosts the map and the address search panel, and starts and stops the radar and trip-state
 * threads tied to this screen.
 */
class CommandFragment : Fragment(),
    OnMapReadyCallback,LifecycleObserver
{

    private var mMap: GoogleMap? = null
    private var mSearchbar: Searchbar? = null
    var isFromSearch = false
    private var searchViewPager: SearchViewPager?=null
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private var mAddressEditText: EditText? =null

    private var mAddressText: String? = ""

    private var cardViewWhat: View?=null
    private var addressLayout: View?=null


    companion object {
        /**
         * These flags live in the companion object, so every instance of the fragment shares them.
         * IN_MAIN_APP is true only between onResume and onPause.
         */
        internal var IN_MAIN_APP = false
        private var PANEL_CURRENT_PHASE = 0
        private var IS_SEARCHING_ADDRESS=false
    }

    // Envoie une demande radar au RadarThread s'il est actif
    fun requestRadarThread(inCommand: Boolean = false,
                                   placeModel: PlaceModel?=null
    ) {
        try {
            // The request is sent only if the thread exists and is still running. Any exception is
            // logged here and not passed to the caller.
            if (MainApplication.getInstance()?.radarThread!=null &&
                MainApplication.getInstance()?.radarThread?.isAlive==true
            )
            {
                val radarMessage = RadarMessage()
                radarMessage.inCommand = inCommand
                radarMessage.placeModel = placeModel
                MainApplication.getInstance()?.radarThread?.requestRadar(radarMessage)
            }
        }catch (e:Exception)
        {
            loge("CommandFragment","requestRadarThread erreur : ${e.message}")
        }
    }

    // Queues a CtShutdown command rather than interrupting the thread. Does nothing if the
    // application or the thread is null.
    fun stopCheckCommingTripsState()
    {
        // On arrête proprement
        MainApplication.getInstance()?.checkCommingTripsStateThread?.fromThreadCommands?.add(Command(CommandType.CtShutdown, null))
    }

    // Only logs when the thread is missing or already finished; a shutdown is queued only for a
    // live thread.
    fun stopRadarThread()
    {
        val radarThread = MainApplication.getInstance()?.radarThread
        if (radarThread!=null)
        {
            if (MainApplication.getInstance()?.radarThread?.isAlive == true) {
                logw("CommandFragment", "Arrêt du thread radarThread...")
                radarThread.fromThreadCommands.add(
                    Command(
                        CommandType.CtShutdown,
                        null
                    )
                )
            } else {
                loge("CommandFragment", "radarThread est déjà arrêté")
            }
        }else
            loge("CommandFragment","Impossible d'arrêter le thread radarThread, il n'existe pas")
    }

    fun getAkoscbUser()
    {
        logd("CommandFragment", "[LOGIN] [AKOSCB] getAkoscbUser()")
        AkosCbRequest.getAkoscbUser(requireActivity(),object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                try {
                    val akoscbUser = Gson().fromJson(response.toString(), AkoscbUser::class.java)
                    AkosCbRequest.saveAkoscbUser(akoscbUser)
                    // Only an explicit false enables the flag. A null or true value leaves it
                    // unchanged, and nothing here resets it to false.
                    if (akoscbUser.blocked == false)
                        AkosCbRequest.akosCBUser=true
                    val intent = Intent()
                    // setPackage limits this broadcast to receivers in this app.
                    intent.setPackage(requireContext().packageName)
                    intent.action = "com.welremex.tessa.taxi_toulouse.cards"
                    activity?.sendBroadcast(intent)
                    selectPaiementCbInApp(true,false)
                }catch (e: Exception)
                {
                    loge("CommandFragment","[LOGIN] [AKOSCB] Erreur Utilisateur AKOSCB : ${e.message}")
                }
            }

            override fun onError(anError: ANError) {
                loge("CommandFragment","[LOGIN] [AKOSCB] ERREUR Utilisateur AKOSCB : Impossible de récupérer les informations de l'utilisateur Akoscb")
                // Called with the same arguments as on success, so the payment selection still
                // runs when the user lookup fails.
                selectPaiementCbInApp(true,false)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        logw("CommandFragment","onResume")
        if(Variables.GONE_ACTIVATE_LOCATION)
        {
            Variables.GONE_ACTIVATE_LOCATION=false
        }
        IN_MAIN_APP=true
    }

    override fun onPause() {
        super.onPause()
        logw("CommandFragment","onPause")
        IN_MAIN_APP=false
    }

    override fun onDestroy() {
        super.onDestroy()
        logw("CommandFragment","onDestroy")
        // Both background threads are asked to stop when the fragment is destroyed, not when it is
        // merely paused.
        stopRadarThread()
        stopCheckCommingTripsState()
    }

    // Both location permissions are checked inside the method before the location call.
    @SuppressLint("MissingPermission")
    private fun animateCamera() {
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location : Location? ->
                    location?.let {
                        logw("CommandFragment","animateCamera")
                        Variables.LOCATION=it
                        isFromSearch = false
                        // The coordinates are stored as doubles so the last known position
                        // survives a restart.
                        BaseActivity.mPreferences.edit()
                            .putDouble(Variables.MY_LOCATION.LAST_POS_LAT,it.latitude)
                            .putDouble(Variables.MY_LOCATION.LAST_POS_LNG,it.longitude)
                            .apply()
                        val lastlat= it.latitude
                        val lastlng = it.longitude
                        val currentPosition = LatLng(lastlat, lastlng)
                        val cameraPosition = CameraPosition.Builder()
                            .target(currentPosition)
                            .zoom(14f)
                            .build()
                        mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

                        // The radar is requested only after Variables.LOCATION holds the new
                        // position.
                        requestRadarThread()
                    }
                }
        }
    }

    fun checkGPS(activity: Activity)
    {
        logw("CommandFragment","checkGPS")
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The settings check runs only when the GPS provider is off. Otherwise the camera moves
        // straight away.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Créer une requête de localisation
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 30000).apply {
                setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                setMinUpdateIntervalMillis(5000)
            }.build()

            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).apply {
                setAlwaysShow(true)
            }

            // Vérifier si les paramètres de localisation sont activés
            val settingsClient = LocationServices.getSettingsClient(activity)
            val task: Task<LocationSettingsResponse> = settingsClient.checkLocationSettings(builder.build())

            task.addOnSuccessListener { locationSettingsResponse ->
                logw("CommandFragment","checkGPS : Les paramètres de localisation sont validés.")
                animateCamera()
            }

            task.addOnFailureListener { exception ->
                when ((exception as ApiException).statusCode) {
                    CommonStatusCodes.RESOLUTION_REQUIRED -> {
                        // Les paramètres de localisation ne sont pas valides, essayer de résoudre le problème
                        loge("CommandFragment","Les paramètres de localisation ne sont pas validés. Tentative de mise à niveau des paramètres de localisation.")
                        try {
                            // Demander à l'utilisateur de résoudre le problème de localisation
                            val resolvableApiException = exception as ResolvableApiException
                            // Request code 1000 goes to the activity passed in, so the activity
                            // receives the result, not this fragment.
                            resolvableApiException.startResolutionForResult(activity, 1000)
                            loge("CommandFragment","checkGPS : show dialog force GPS")
                        } catch (sendEx: IntentSender.SendIntentException) {
                            loge("CommandFragment","checkGPS : impossible d'exécuter la demande.")
                        }
                    }
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        // Les paramètres de localisation sont inadaptés et ne peuvent pas être résolus ici
                        loge("CommandFragment","Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
                    }
                }
            }
        } else {
            // Le GPS est activé, récupérer la dernière localisation
            animateCamera()
        }
    }

    private fun setAddressView(view:View){
        mAddressEditText = view.findViewById(R.id.edit_text_address)
        mAddressEditText?.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Cacher le clavier
                val imm =
                    Variables.BASE_ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(mAddressEditText!!.windowToken, 0)
                // Enter searches with any non-empty text, including one or two characters that
                // typing alone would not send. Returning true consumes the key press.
                if (mAddressEditText?.text!=null && mAddressEditText!!.text.isNotEmpty())
                    searchViewPager?.searchText(mAddressText!!)
                return@OnKeyListener true
            }
            false
        })

        mAddressEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val text = charSequence.toString()
                mAddressText = text
                // Searching starts at 3 characters: "Rue" triggers a search, "Ru" only updates
                // mAddressText.
                if (text.length>=3){
                    loge("CommandFragment", "searchText onTextChanged")
                    searchViewPager?.searchText(mAddressText!!)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        // Puts the cursor after any existing text. Falls back to 0 when the field is missing.
        mAddressEditText?.setSelection(mAddressEditText?.length() ?: 0)
    }

    fun setSearchAddress(setSearch:Boolean, endSession:Boolean=false){
        IS_SEARCHING_ADDRESS=setSearch
        if(setSearch){
            // The pager is built once and reused. The initial search with the current text runs
            // only when it is created. mAddressText is never set to null in this class, which
            // keeps the !! from throwing.
            if(searchViewPager==null){
                searchViewPager= SearchViewPager(this, requireView())
                loge("CommandFragment", "searchText setSearchAddress")
                searchViewPager?.searchText(mAddressText!!)

            }

            var slideUp = AnimationUtils.loadAnimation(Variables.BASE_ACTIVITY, R.anim.item_slide_top_to_bottom)
            addressLayout?.visibility=View.VISIBLE
            addressLayout?.startAnimation(slideUp)

            // The card uses a second animation. Focus and the keyboard wait until it ends so the
            // field is on screen when the keyboard opens.
            slideUp = AnimationUtils.loadAnimation(Variables.BASE_ACTIVITY, R.anim.item_slide_bottom_to_top_100)
            slideUp.setAnimationListener(object : AnimationListener {

                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    addressLayout?.requestFocus()
                    val imm =
                        context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(addressLayout?.findFocus(), InputMethodManager.SHOW_IMPLICIT)
                }
            })
            // Made visible before the animation starts, because an animation on a hidden view
            // would not show.
            cardViewWhat?.visibility=View.VISIBLE
            hideOrderLayout(true)
            changeInfoMsgVisibility(false)
            cardViewWhat?.startAnimation(slideUp)

        }else{
            // The session token is cleared only when the caller ends the session, not on every
            // close.
            if(endSession){
                loge("CommandFragment","Fin de la session, sessionToken mis à null")
                Utils.setSessionToken(null)
            }

            val imm =
                Variables.BASE_ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(mAddressEditText?.windowToken, 0)

            var slideUp = AnimationUtils.loadAnimation(Variables.BASE_ACTIVITY, R.anim.item_slide_top_to_out)
            slideUp.setAnimationListener(object : AnimationListener {

                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                // The view stays visible while it slides out and is hidden only once the animation
                // ends.
                override fun onAnimationEnd(animation: Animation) {
                    addressLayout?.visibility=View.GONE


                }
            })
            addressLayout?.startAnimation(slideUp)

            slideUp = AnimationUtils.loadAnimation(Variables.BASE_ACTIVITY, R.anim.item_slide_top_to_bottom_100)
            slideUp.setAnimationListener(object : AnimationListener {

                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {

                    cardViewWhat?.visibility=View.GONE


                }
            })
            cardViewWhat?.startAnimation(slideUp)

            mSearchbar?.setVisible()
            changeInfoMsgVisibility(true)
            // The order layout comes back only in panel phases 1 and 2.
            if(PANEL_CURRENT_PHASE==1 || PANEL_CURRENT_PHASE==2){
                showOrderLayout(null,true)
            }
        }
    }


}
