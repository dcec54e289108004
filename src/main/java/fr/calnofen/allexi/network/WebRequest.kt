package fr.calnofen.allexi.network

import android.app.Activity
import android.webkit.WebSettings

import fr.calnofen.allexi.utils.Utils

import org.json.JSONObject

/**
 * Informations du navigateur de l'appareil, envoyées avec l'utilisateur AkosCB (3-D Secure)
 */
object WebRequest {

    const val TAG = "WebRequest"

    /**
     * Adresse IP publique de l'appareil, telle que le serveur la voit (synchrone : à appeler hors
     * du thread UI) ; "" si le serveur ne répond pas.
     */
    fun getPublicIP(): String {
        val response = Network.Builder.get(URL.PUBLIC_IP).setTag(UrlTag.PUBLIC_IP).build().executeForJSONObject()
        if (response.isSuccess) return (response.result as JSONObject).optString("ip")
        Utils.loge(TAG, "Impossible de récupérer l'adresse IP publique : ${response.error.message}")
        return ""
    }

    fun getUserAgent(activity: Activity): String = WebSettings.getDefaultUserAgent(activity)
}
