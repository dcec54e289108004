/*
 * Posts the client's Firebase Messaging token with the subscriber's Basic credentials, without
 * blocking. Nothing waits for the outcome: both success and failure are only logged.
 */
package fr.calnofen.allexi.network

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import fr.calnofen.allexi.utils.Utils

import org.json.JSONObject

/**
 * Envoi au serveur du token Firebase Messaging du client, pour qu'il lui adresse ses push
 */
object TokenFcmRequest {

    const val TAG = "TokenFcmRequest"

    fun updateTokenRequest(token: String) {
        Network.request(Network.Builder.post(URL.TOKEN_FCM)
            .setTag(UrlTag.TOKEN_FCM)
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .addBodyParameter("mobileType", "firebase")
            .addBodyParameter("mobileToken", token))
            .getAsJSONObject(object : JSONObjectRequestListener {
                // optString gives an empty string when statusCode is absent.
                override fun onResponse(response: JSONObject) {
                    Utils.logd(TAG, "Token FCM envoyé : ${response.optString("statusCode")}")
                }

                override fun onError(anError: ANError) {
                    // Failures are not retried.
                    Utils.loge(TAG, "Impossible d'envoyer le token FCM : ${anError.errorCode}")
                }
            })
    }
}
