package fr.calnofen.allexi.threads

import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.components.TripChange
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Relit les courses à venir (BOOKING_READ, type=new) au démarrage, puis toutes les
 * DELAY_CHECK_TRIPS_NO_PUSH ms (l'app ne reçoit pas de push d'état de course) et à chaque
 * addCommand, et passe la liste à TripChange, qui signale les changements d'état. S'arrête sur
 * CtShutdown.
 */
class CheckCommingTripsStateThread : Thread("CheckCommingTripsStateThread") {

    val fromThreadCommands = LinkedBlockingQueue<Command>()

    // Demande une vérification immédiate
    fun addCommand() {
        fromThreadCommands.add(Command(CommandType.CtCheckTrips, null))
    }

    override fun run() {
        try {
            var command: Command? = null
            while (command?.type != CommandType.CtShutdown) {
                checkTrips()
                command = fromThreadCommands.poll(Variables.DELAY_CHECK_TRIPS_NO_PUSH.toLong(), TimeUnit.MILLISECONDS)
            }
        } catch (e: InterruptedException) {
            Utils.logw(TAG, "Thread interrompu")
        }
        Utils.logw(TAG, "Thread arrêté")
    }

    private fun checkTrips() {
        val response = Network.Builder.get(URL.BOOKING_READ)
            .addQueryParameter("type", "new")
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .setTag(UrlTag.BOOKING_READ)
            .build()
            .executeForJSONObject()
        if (response.isSuccess) {
            TripChange.get().processTrips(response.result as JSONObject)
        } else {
            Utils.loge(TAG, "Impossible de récupérer les courses à venir : ${response.error.message}")
        }
    }

    companion object {
        private const val TAG = "CheckCommingTripsStateThread"
    }
}
