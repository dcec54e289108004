package fr.calnofen.allexi.network

import com.google.gson.Gson
import com.welremex.tessa.demo.BuildConfig

import fr.calnofen.allexi.model.Token
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.Variables.TOKEN.GRANT_TYPE.CLIENT as GRANT_CLIENT
import fr.calnofen.allexi.utils.Variables.TOKEN.GRANT_TYPE.REFRESH as GRANT_REFRESH

/**
 * Token d'accès au hub (Variables.TOKEN.TOKEN), demandé au serveur d'authentification du royaume.
 * Appels synchrones : à faire hors du thread UI.
 */
object TokenRequest {

    const val TAG = "TokenRequest"

    // Réception du token courant (ms), pour sa durée de validité expires_in (s)
    private var receivedAt = 0L

    fun accessTokenIsValid(): Boolean {
        val token = Variables.TOKEN.TOKEN ?: return false
        return token.access_token != null && System.currentTimeMillis() < receivedAt + (token.expires_in ?: 0) * 1000
    }

    /**
     * refresh = false : nouveau token (client_credentials). refresh = true : renouvelle le token
     * courant par son refresh_token ; false s'il n'y en a pas ou s'il est refusé.
     */
    fun accesToken(refresh: Boolean = false): Boolean {
        val builder = Network.Builder.postNet(BuildConfig.AUTH_HOST_NAME + "/" + BuildConfig.ROYAUME + "/" + URL.TOKEN.endpoint)
        builder.setTag(UrlTag.TOKEN)
            .addBodyParameter(Variables.TOKEN.CLIENT_ID, BuildConfig.CLIENT_ID)
            .addBodyParameter(Variables.TOKEN.CLIENT_SECRET, BuildConfig.CLIENT_SECRET)
        if (refresh) {
            val refreshToken = Variables.TOKEN.TOKEN?.refresh_token ?: return false
            builder.addBodyParameter(Variables.TOKEN.GRANT_TYPE, GRANT_REFRESH)
                .addBodyParameter(Variables.TOKEN.REFRESH_TOKEN, refreshToken)
        } else {
            builder.addBodyParameter(Variables.TOKEN.GRANT_TYPE, GRANT_CLIENT)
        }
        val response = builder.build().executeForJSONObject()
        if (!response.isSuccess) {
            Utils.loge(TAG, "Token refusé (refresh = $refresh) : ${response.error.errorCode}")
            return false
        }
        val token = Gson().fromJson(response.result.toString(), Token::class.java)
        if (token.access_token == null) return false
        Variables.TOKEN.TOKEN = token
        receivedAt = System.currentTimeMillis()
        return true
    }
}
