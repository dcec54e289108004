package fr.calnofen.allexi.model

import org.json.JSONException
import org.json.JSONObject

/**
 * Identifiants saisis à la connexion ou à l'inscription. ssoType "0" = e-mail et mot de passe
 * (ssoToken is then the password), "1" = Facebook (ssoToken is the access token).
 */
class SignInModel {
    var firstname:  String? = null
    var lastname:   String? = null
    var mobile:     String? = null
    var country:    String? = null
    var email:      String? = null
    var ssoType:    String? = null
    var ssoToken:   String? = null
    var language:   String? = null

    @Throws(JSONException::class)
    fun toJsonRequest(): JSONObject {
        return JSONObject()
            .put("firstname", firstname)
            .put("lastname", lastname)
            .put("mobile", mobile)
            .put("country", country)
            .put("email", email)
            .put("ssoType", ssoType)
            .put("ssoToken", ssoToken)
            .put("language", language)
    }
}
