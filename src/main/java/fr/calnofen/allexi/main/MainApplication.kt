package fr.calnofen.allexi.main

import android.app.Application
import android.app.NotificationManager
import androidx.appcompat.app.AppCompatDelegate
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.threads.CheckCommingTripsStateThread
import fr.calnofen.allexi.threads.RadarThread
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.Variables.NOTIFICATION_CHANNEL
import kotlin.concurrent.thread

/**
 * Préférences de l'application (SharedPreferences par défaut), prêtes dès MainApplication.onCreate.
 */
lateinit var prefs: Prefs

class MainApplication : Application() {

    companion object {
        private const val TAG = "MainApplication"

        @JvmField
        var instance: MainApplication? = null

        fun getInstance(): MainApplication? = instance

        private var checkCardThread: Thread? = null

        /**
         * Relit l'utilisateur AkosCB toutes les DELAY_CARD ms : la liste des cartes diffusée
         * permet à CreditCardsActivity de voir la carte en cours d'enregistrement devenir active
         * (ou refusée), puis d'appeler stopCheckCardThread.
         */
        fun runCheckCardThread() {
            stopCheckCardThread()
            checkCardThread = thread(name = "CheckCardThread") {
                try {
                    while (true) {
                        Thread.sleep(Variables.DELAY_CARD.toLong())
                        CommandFragment.runOnUI {
                            if (CommandFragment.getInstance().isAdded) CommandFragment.getInstance().getAkoscbUser()
                        }
                    }
                } catch (e: InterruptedException) {
                    Utils.logw(TAG, "Vérification de la carte arrêtée")
                }
            }
        }

        fun stopCheckCardThread() {
            checkCardThread?.interrupt()
            checkCardThread = null
        }
    }

    var radarThread: RadarThread? = null
    var checkCommingTripsStateThread: CheckCommingTripsStateThread? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        // Le thème choisi dans les réglages
        AppCompatDelegate.setDefaultNightMode(prefs.theme)
        Network.init(this)

        // Canaux des notifications d'état de course (AlertHelper) et d'information
        AlertHelper.init(AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE)
            .createNotificationChannel(NOTIFICATION_CHANNEL.CURRENT_TRIP_CHANNEL_ID, NOTIFICATION_CHANNEL.CURRENT_TRIP_CHANNEL_NAME)
        AlertHelper.init(AlertHelper.TYPE_OTHER_TRIP_STATE_CHANGE)
            .createNotificationChannel(NOTIFICATION_CHANNEL.OTHER_TRIP_CHANNEL_ID, NOTIFICATION_CHANNEL.OTHER_TRIP_CHANNEL_NAME)
        AlertHelper.get()
            .createMainNotificationChannel(NOTIFICATION_CHANNEL.MAIN_ID, NOTIFICATION_CHANNEL.MAIN_NAME, NotificationManager.IMPORTANCE_HIGH)
    }
}
