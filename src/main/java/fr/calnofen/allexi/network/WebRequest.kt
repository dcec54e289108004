package fr.calnofen.allexi.network

import android.app.Activity
import android.webkit.WebSettings

import fr.calnofen.allexi.utils.Utils

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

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
        val request = Request.Builder().url(Network.ServerInfo.getInstance().apiUrl + "/" + URL.PUBLIC_IP.endpoint).build()
        return try {
            OkHttpClient().newCall(request).execute().use { if (it.isSuccessful) it.body!!.string().trim() else "" }
        } catch (e: IOException) {
            Utils.loge(TAG, "Impossible de récupérer l'adresse IP publique : ${e.message}")
            ""
        }
    }

    fun getUserAgent(activity: Activity): String = WebSettings.getDefaultUserAgent(activity)
}
