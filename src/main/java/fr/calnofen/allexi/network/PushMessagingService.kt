package fr.calnofen.allexi.network

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

/**
 * Reçoit les push Firebase Messaging adressés au token que TokenFcmRequest envoie au serveur : un
 * message d'information (champs "title" et "body") est passé à BaseActivity par le broadcast
 * DISPLAY_MSG_INFO, qui l'affiche (showInformationMessage).
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Utils.logd(TAG, "[FIREBASE] Message reçu : ${message.data}")
        val intent = Intent(Variables.BROADCAST.DISPLAY_MSG_INFO)
        intent.setPackage(packageName)
        intent.putExtra(Variables.BROADCAST.EXTRA.MSG_INFO_TITLE, message.data["title"])
        intent.putExtra(Variables.BROADCAST.EXTRA.MSG_INFO_BODY, message.data["body"])
        sendBroadcast(intent)
    }

    companion object {
        const val TAG = "PushMessagingService"
    }
}
