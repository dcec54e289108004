package fr.calnofen.allexi.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.card.MaterialCardView
import com.google.firebase.messaging.FirebaseMessaging
import com.welremex.tessa.demo.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.network.ConfigRequest
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.TokenFcmRequest
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.threads.CheckCommingTripsStateThread
import fr.calnofen.allexi.threads.RadarThread
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Variables
import kotlin.concurrent.thread
import org.json.JSONArray

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {
    companion object {
        /**
         * Held in the companion object, so the value is shared by every CommandFragment instance.
         */
        var   PANEL_CURRENT_PHASE                       : Int   = 0
    }

    private var mMap                                    : GoogleMap?                                        = null
    internal var mIsMapTouchEnabled                     : Boolean                                           = true

    internal var mDatabase                              : SqlDatabase?                                      = null
    internal var mSlidingLayout                         : SlidingUpPanelLayout?                             = null
    private var mSearchbar                              : Searchbar?                                        = null
    private var specifPassengers                        : Spe.Value?                                        = null
    internal var priceId                                : String?                                           = null
    private var mToolbar                                : View?                                             = null
    private var passengersTV                            : TextView?                                         = null
    private var mHeaderPassengersText                   : TextView?                                         = null
    private var commentTV                               : EditText?                                         = null
    private var constraintsRV                           : RecyclerView?                                     = null
    private var mCustomMsg                              : MaterialCardView?                                 = null
    private var searchAddressResultReceiver             : ResultReceiver?                                   = null

    private var bottomSheet                             : MaterialCardView?                                 = null
    private var subOptionsLayout                        : View?                                             = null
    private var bottomSheetScrollView                   : ScrollView?                                       = null

    internal var crosshairBtn                           : ImageButton?                                      = null
    internal var crosshairShadow                        : ImageView?                                        = null


    // Listens for every scroll down / scroll up event
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Marks subOptionsLayout as selected while the sheet is scrolled away from its top (it can
        // still scroll up). A null scroll view counts as at the top.
        val onScrollChangedListener: () -> Unit = {
            if (subOptionsLayout != null) { subOptionsLayout?.isSelected = bottomSheetScrollView?.canScrollVertically(-1) ?: false }
        }

        bottomSheetScrollView?.setOnTouchListener(
            object : View.OnTouchListener {
                private var observer: ViewTreeObserver? = null

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    // The observer is fetched lazily on the first touch. A ViewTreeObserver can
                    // die when the view is reattached, so once isAlive is false a fresh one is
                    // taken from the scroll view and the listener is registered on it again.
                    if (observer == null) {
                        observer = bottomSheetScrollView?.viewTreeObserver
                        observer?.addOnScrollChangedListener                    { onScrollChangedListener() }
                    }
                    else if (!observer!!.isAlive) {
                        observer?.removeOnScrollChangedListener                 { onScrollChangedListener() }
                        observer = bottomSheetScrollView?.viewTreeObserver
                        observer?.addOnScrollChangedListener                    { onScrollChangedListener() }
                    }
                    // Returning false leaves the touch unconsumed, so the scroll view still
                    // scrolls normally.
                    return false
                }
            }
        )
        mDatabase               = SqlDatabase.getInstance(requireContext())
        initClickListeners()
        // The Handler is bound to the main looper, so search results are delivered on the UI
        // thread.
        searchAddressResultReceiver         = SearchAddressResultReceiver(Handler(Looper.getMainLooper()))
        logw("CommandFragment", "onCreateView() [AVANT] PANEL_CURRENT_PHASE = $PANEL_CURRENT_PHASE")

        baseActivityCall2()
        setPassengers(getString(R.string.unavailable))
        selectVehicleType(null)
        bottomSheetActions(requireView())

        // Logged-in users are routed by prefs.ssoType: "0" re-runs loginRequest, "1" uses
        // loginWithFacebook, "2" does nothing, and any other value falls back to the not-logged-in
        // layout.
        if (!prefs.loggedIn) {
            Variables.BASE_ACTIVITY.setNotLoggedInLayout()
        } else {
            when (prefs.ssoType) {
                "0" -> {
                    LoginActivity.loginRequest(activity, true)
                }
                "2" -> {
                }
                "1" -> {
                    LoginActivity.loginWithFacebook()
                }
                else -> Variables.BASE_ACTIVITY.setNotLoggedInLayout()
            }
        }
    }

    // FIREBASE
    private fun getRegId() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            // A failed token request is only logged. Nothing retries it here.
            if (!it.isSuccessful) {
                loge("CommandFragment", "FirebaseMessaging - get token - Impossible de récupérer le token : "+it.exception)
                return@addOnCompleteListener
            } else {
                val firebaseToken = it.result
                // The token is saved locally under "regId" and also sent to the server.
                BaseActivity.mPreferences.edit().putString("regId", firebaseToken).apply()
                loge("CommandFragment", "FirebaseMessaging - get token - TOKEN reçu")
                TokenFcmRequest.updateTokenRequest(firebaseToken!!)
            }
        }
    }

    /** Get the specifics (availableCompanies, passengers, vehicles, payments, constraints) and refresh the form with them */
    private fun getSpecifics() {
        // getFormSpecifics runs off the main thread, and the form is refreshed on the UI thread.
        // If the fragment is detached by then, activity is null and the result is dropped.
        thread {
            val formSpecifics = ConfigRequest.getFormSpecifics()
            activity?.runOnUiThread {
                // Nothing is refreshed when the request reports failure, so the form keeps its
                // previous values.
                if (formSpecifics) {
                    updateAvailableCompanies()
                    updateVehicles()
                    setDefaultPassengers()
                    updatePayments()
                    addConstraints()
                    updateDestHint()
                    updateCompaniesLayout()

                    updateInfoMsgText()
                    changeInfoMsgVisibility(true)
                    updateCodePromoVisibility()
                    if (prefs.akosCbEnabled) {
                        getAkoscbUser()
                    }
                }
            }
        }
    }

    private fun setDefaultPassengers() {
        // The first passenger option is the default. An empty list shows the "unavailable" label
        // instead.
        if (ConfigData.currentCompanyConfig.passengers.isNotEmpty()) {
            specifPassengers = ConfigData.currentCompanyConfig.passengers[0]
            setPassengers(specifPassengers!!.label)
        } else {
            setPassengers(getString(R.string.unavailable))
        }
    }

    private fun reinitConstraints() {
        for (c in ConfigData.currentCompanyConfig.constraints) {
            c.checked = false
        }

        // Checks are cleared first, then the adapter and layout manager are dropped so
        // addConstraints rebuilds the list from the reset values.
        constraintsRV?.adapter = null
        constraintsRV?.layoutManager = null
        addConstraints()

    }

    private fun reinitTripInterface() {
        // Resets constraints, vehicle, passengers and promo code so a new order starts from the
        // defaults.
        reinitConstraints()
        selectVehicleType(null)
        setDefaultPassengers()

        reinitCodePromo()

        // Clearing priceId keeps a quote from the previous trip from being reused.
        priceId = null
        commentTV?.text?.clear()
    }

    /** Save the favorites into the local database */
    private fun getFavorites() {
        logw("CommandFragment", "Récupération des favoris...")
        Network.request(
            Network.Builder.get(URL.FAVORITES).setTag(UrlTag.FAVORITES)
                .addHeaders("Authorization", "Basic ${Network.authStr}"))
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray) {
                    try {
                        // A missing key or wrong type throws and ends the loop. Places added
                        // before the failing entry stay in the database.
                        for (i in 0 until response.length()) {
                            val favorite        = PlaceModel()
                            val jsonObj         = response.getJSONObject(i)
                            favorite.id         = jsonObj.getInt("id")
                            favorite.placeId    = jsonObj.getString("placeId")
                            favorite.givenName  = jsonObj.getString("name")
                            favorite.number     = jsonObj.getString("number")
                            favorite.street     = jsonObj.getString("street")
                            favorite.city       = jsonObj.getString("city")
                            favorite.zipCode    = jsonObj.getString("zipcode")
                            favorite.latitude   = jsonObj.getDouble("latitude")
                            favorite.longitude  = jsonObj.getDouble("longitude")
                            mDatabase?.addPlace(favorite)
                        }
                        loge("CommandFragment", "Favorites size : ${mDatabase?.allPlaces?.size}")
                    }
                    catch (e: Exception) { loge("CommandFragment", "ERREUR GET FAVORIS : Impossible de récupérer la liste des favoris") }
                }
                override fun onError(anError: ANError) { loge("CommandFragment", "ERREUR GET FAVORIS : Impossible de récupérer la liste des favoris") }
            })
    }

    private fun getSpePassengersFromText(text: String): Spe.Value? {
        for (spePax in ConfigData.currentCompanyConfig.passengers) {
            // Labels are compared exactly. The first match wins, and null is returned when none
            // match.
            if (spePax.label == text) {
                return spePax
            }
        }
        return null
    }

    private fun getSpeVehicleFromId(id: Int): Spe.Value? {
        for (speVehicle in ConfigData.currentCompanyConfig.vehicles) {
            // Vehicles with a null id never match.
            if (speVehicle.id == null || speVehicle.id != id) {
                continue
            } else {
                return speVehicle
            }
        }
        return null
    }

    private fun setPassengers(text: String?) {
        passengersTV?.text = text
        mHeaderPassengersText?.text = Utils.getHeaderPassengerText(text)
    }

    private fun changeInfoMsgVisibility(display: Boolean) {
        // When couvertureNationale is false, the visibility is left untouched, for both showing
        // and hiding.
        if (ConfigData.couvertureNationale) {
            if (display && prefs.displayInfoMessage && ConfigData.couvertureNationale) {  mCustomMsg?.visibility = View.VISIBLE }
            else                                                                           mCustomMsg?.visibility = View.GONE
        }

    }

    fun displayCommandFragment(display: Boolean) {
        if (display) {
            mSearchbar?.setVisible()
            changeInfoMsgVisibility(true)
        } else {
            mSearchbar?.fastHide()
            changeInfoMsgVisibility(false)
        }

    }

    fun launch() {
        logd("CommandFragment", "[LOGIN] launch()")


        if (prefs.loggedIn) {
            logd("CommandFragment", "[LOGIN] launch() | IS_LOGGED_IN = true")
            getRegId()

            val favoritesFromBDD = mDatabase?.allPlaces
            // The server list is fetched only when the local database is null or empty. Once a
            // favorite is stored, launch never refreshes them.
            if (favoritesFromBDD != null && !favoritesFromBDD.isEmpty() && favoritesFromBDD.size != 0) {
                logd("CommandFragment", "La BDD locale contient des favoris, pas de récupération")
                logd("CommandFragment", "[FAVORIS] Liste des favoris sauvegardés : $favoritesFromBDD")
            } else {
                getFavorites()
            }
            // A non-empty "last_trip" means a finished trip still needs the end-of-trip dialog.
            if ("" != BaseActivity.mPreferences.getString("last_trip", "")) {
                Variables.BASE_ACTIVITY.showEndTripDialog()
            }

            val intent = Intent()
            // setPackage limits the broadcast to receivers in this app.
            intent.setPackage(requireContext().packageName)
            intent.action = "com.welremex.tessa.taxi_toulouse.updateDrawer"
            requireActivity().sendBroadcast(intent)

            mSearchbar?.setVisible()

            getSpecifics()
            val currentTipId: String? = BaseActivity.mPreferences.getString("current_trip", "")
            // A stored trip id resumes following that trip. Otherwise the trips thread is started
            // with an empty id.
            if (currentTipId != null && currentTipId != "") {
                followTrip(currentTipId, true)
            } else {
                runCheckCommingTripsState(false, "")
            }
        } else {
            logd("CommandFragment", "[LOGIN] launch() | IS_LOGGED_IN = false")

            // Logged-out state: the crosshair, map markers, bottom sheet, panel, toolbar and
            // search bar are hidden, and map and panel touch are disabled.
            crosshairBtn?.visibility = View.GONE
            crosshairShadow?.alpha = 0f

            mMap?.clear()

            bottomSheet?.visibility = View.GONE

            mSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
            mSlidingLayout?.isTouchEnabled = false
            mSlidingLayout?.shadowHeight = 0
            mIsMapTouchEnabled = false

            mToolbar?.visibility = View.GONE
            mSearchbar?.setHidden()

            mSearchbar?.fastHide()

            changeInfoMsgVisibility(false)
        }
    }

    private fun runCheckCommingTripsState(addCommand: Boolean?, id: String) {
        // The id is stored as "current_trip" before the thread check. launch passes "", which
        // clears any stored trip.
        BaseActivity.mPreferences.edit().putString("current_trip", id).apply()
        try {
            // Only one CheckCommingTripsStateThread runs at a time. A live one is reused. A
            // missing or finished one is replaced by a new instance, because a Thread object
            // cannot be started twice.
            if (MainApplication.instance?.checkCommingTripsStateThread != null &&  MainApplication.instance?.checkCommingTripsStateThread?.isAlive == true) {
                logw("CommandFragment", "CheckCommingTripsStateThread est déjà en cours d'exécution")
            } else {
                logw("CommandFragment", "Démarrage du thread CheckCommingTripsStateThread...")
                MainApplication.instance?.checkCommingTripsStateThread = CheckCommingTripsStateThread()
                MainApplication.instance?.checkCommingTripsStateThread?.start()
            }

            if (addCommand == true) {
                // A null addCommand is treated like false.
                MainApplication.instance?.checkCommingTripsStateThread!!.addCommand()
            }
        } catch (e: IllegalStateException) { loge("CommandFragment", "Impossible de démarrer le thread CheckCommingTripsStateThread : CheckCommingTripsState est déjà en cours d'exécution")
        } catch (e: Exception)             { loge("CommandFragment", "Impossible de démarrer le thread CheckCommingTripsStateThread : ${e.message}") }
    }

    internal fun runRadarThread() {
        prefs.loggedIn
        try {
            // Same single-instance rule as for the trips thread: returns early while a radar
            // thread is alive.
            if (MainApplication.instance?.radarThread != null && MainApplication.instance?.radarThread?.isAlive == true) {
                return
            }
            logw("CommandFragment", "Démarrage du thread radarThread...")
            MainApplication.instance?.radarThread = RadarThread()
            MainApplication.instance?.radarThread?.start()
        } catch (e: IllegalStateException) { loge("CommandFragment", "Impossible de démarrer le thread radarThread : radar est déjà en cours d'exécution")
        } catch (e: Exception)             { loge("CommandFragment", "Impossible de démarrer le thread radarThread : ${e.message}") }
    }


}
