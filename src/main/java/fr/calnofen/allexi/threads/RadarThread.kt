package fr.calnofen.allexi.threads

import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.command.RadarMessage
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Interroge le radar (taxis autour de la zone visible) au démarrage, puis toutes les DELAY_RADAR
 * ms et à chaque demande reçue par requestRadar, jusqu'à la commande CtShutdown.
 */
class RadarThread : Thread("RadarThread") {

    val fromThreadCommands = LinkedBlockingQueue<Command>()

    fun requestRadar(radarMessage: RadarMessage) {
        fromThreadCommands.add(Command(CommandType.CtRequestRadar, radarMessage))
    }

    override fun run() {
        try {
            var command: Command? = null
            while (command?.type != CommandType.CtShutdown) {
                val inCommand = (command?.data as? RadarMessage)?.inCommand ?: false
                CommandFragment.getInstance().requestRadar(inCommand)
                command = fromThreadCommands.poll(Variables.DELAY_RADAR.toLong(), TimeUnit.MILLISECONDS)
            }
        } catch (e: InterruptedException) {
            Utils.logw(TAG, "Thread radar interrompu")
        }
        Utils.logw(TAG, "Thread radar arrêté")
    }

    companion object {
        private const val TAG = "RadarThread"
    }
}
