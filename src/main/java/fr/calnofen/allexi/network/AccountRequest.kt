package fr.calnofen.allexi.network

import fr.calnofen.allexi.utils.Utils

import org.json.JSONObject

/**
 * Requêtes sur le compte client
 */
object AccountRequest {

    const val TAG = "AccountRequest"

    /**
     * Supprime le compte, après contrôle du mot de passe saisi (synchrone : à appeler hors du
     * thread UI). Retourne le statusCode de la réponse (200 supprimé, 401 mauvais mot de passe,
     * 409 courses en cours), ou le code HTTP d'erreur (0 sans réponse du serveur).
     */
    fun deleteAccount(password: String): Int {
        val response = Network.Builder.post(URL.DELETE_ACCOUNT)
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .addBodyParameter("password", password)
            .setTag(UrlTag.DELETE_ACCOUNT)
            .build()
            .executeForJSONObject()
        if (response.isSuccess) {
            return (response.result as JSONObject).optInt("statusCode", 200)
        }
        Utils.loge(TAG, "Suppression du compte impossible : ${response.error.errorCode}")
        return response.error.errorCode
    }
}
