/*
 * Fetches and stores the user record for this backend, deletes a saved card and turns server error
 * keys into text for the user. getAkoscbUser reads the user id stored under "usr_id" and looks up
 * the public IP on a worker thread. On the UI thread it then posts that IP with screen, language,
 * time-zone and user-agent details, and the JSON reply goes to the caller's listener.
 * saveAkoscbUser keeps a parsed AkoscbUser both in Variables.AKOSCB.USER and as JSON in
 * BaseActivity.mPreferences, the same store the flag accessors use. removeCard sends a DELETE for
 * one card, and translateError looks a code up in a fixed table.
 */
package fr.calnofen.allexi.network

import android.app.Activity

import com.androidnetworking.common.ANRequest
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.gson.Gson

import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.prefs
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.utils.TimeUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import java.util.HashMap

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * A singleton whose only field is TAG, so everything it remembers lives in shared preferences,
 * Variables or the server, and every caller sees the same stored values.
 */
object AkosCbRequest {

    /**
     * Log tag passed to every Utils log call in this object.
     */
    const val TAG = "AkosCbRequest"

    /**
     * Reads the "isAkosCbUser" flag and gives false when it was never written. getAkoscbUser does
     * not consult it; that method checks prefs.akosCbEnabled instead.
     */
    val isAkosCBUser: Boolean
        get() = BaseActivity.mPreferences.getBoolean("isAkosCbUser", false)

    fun setAkosCBUser(newState: Boolean) {
        // Writes the key that isAkosCBUser reads. apply() updates the in-memory preferences at
        // once and saves to disk in the background, so the getter sees the new value immediately,
        // but a process killed right after may lose it.
        BaseActivity.mPreferences.edit().putBoolean("isAkosCbUser", newState).apply()
    }

    /**
     * Returns at once, and the networking library calls the listener later. On either early return
     * below nothing is sent and the listener is never called, so a caller waiting on it gets no
     * signal, only a log line.
     */
    fun getAkoscbUser(ctx: Activity, listener: JSONObjectRequestListener) {
        if(!prefs.akosCbEnabled) {
            Utils.logw(TAG, "[LOGIN] [AKOSCB] Cet utilisateur n'est pas un utilisateur AkosCB")
            return
        }
        Utils.logw(TAG, "[LOGIN] [AKOSCB] Récupération de l'user Akos CB...")
        // -1 is the default for a missing key, so a stored id of -1 is treated the same as no id
        // at all.
        val userId = BaseActivity.mPreferences.getInt("usr_id", -1)
        if (userId == -1) {
            Utils.loge(TAG, "[LOGIN] [AKOSCB] ERREUR Utilisateur AKOSCB : Impossible de récupérer les informations de l'utilisateur Akoscb")
            return
        }
        // The builder is created here but the body is only added later on the UI thread, once the
        // public IP is known, so the request is not sent before then. With userId 42 the path is
        // the AKOSCB_USER endpoint, then "/42", then the BROWSER_INFO endpoint appended directly
        // with no separator added here.
        val req = Network.Builder
                .post(URL.AKOSCB_USER.endpoint + "/" + userId + URL.BROWSER_INFO.endpoint)
                .setTag(UrlTag.AKOSCB_USER)
                .setContentType("application/json")
                .addHeaders("Authorization", "Basic " + Network.getAuthStr())
        // The public IP lookup runs off the UI thread; the request body is then built on the UI thread
        thread {
            // The call's result is awaited on this worker thread, so the UI thread keeps running
            // until the value is posted back below.
            val publicIP = WebRequest.getPublicIP()
            // Everything inside runs on the main thread, including adding the body and sending.
            // req is therefore touched only after publicIP has a value.
            ctx.runOnUiThread {
                val userAgent = WebRequest.getUserAgent(ctx)
                val screenSize = Utils.screenSize(ctx)
                // Each map entry becomes a top-level field of the JSON body. For a screenSize of
                // x=1080, y=2340 the body gets screenWidth 1080 and screenHeight 2340.
                val params = HashMap<String, Any>()
                params["ipAddress"] = publicIP
                // javaEnabled, colorDepth and javascriptEnabled are fixed here and not read from
                // the device. Only ipAddress, language, the screen size, timeZoneOffset and
                // userAgent vary per call.
                params["javaEnabled"] = false
                params["language"] = Utils.getLangage()
                params["colorDepth"] = 32
                params["screenHeight"] = screenSize.y
                params["screenWidth"] = screenSize.x
                params["timeZoneOffset"] = TimeUtils.getTimezoneOffsetMinutes()
                params["userAgent"] = userAgent
                params["javascriptEnabled"] = true
                // JSONObject(params) copies the map entries into a JSON object. The body must be
                // set before Network.request below, because that call sends the request.
                req.addJSONObjectBody(JSONObject(params))
                // getAsJSONObject delivers either the parsed reply or the error to the listener,
                // through its onResponse or onError callback.
                Network.request(req).getAsJSONObject(listener)
            }
        }
    }

    fun saveAkoscbUser(akoscbUser: AkoscbUser) {
        // The in-memory copy is updated first, so code reading Variables.AKOSCB.USER sees the new
        // user even before the preference write finishes. The JSON under "akoscb_user" is the copy
        // that survives a restart.
        Variables.AKOSCB.USER = akoscbUser
        // The first apply is Kotlin's scope function on the editor, and the trailing apply() is
        // the Editor call that saves. Without that second call the putString would never be
        // stored.
        BaseActivity.mPreferences.edit().apply {
            // A new Gson instance serialises the fields of AkoscbUser by reflection, so reading
            // the text back needs a compatible class shape.
            putString("akoscb_user", Gson().toJson(akoscbUser))
        }.apply()
        // The log line prints the object's toString output, so the user's fields appear in the log
        // as that method formats them.
        Utils.logi(TAG, "Sauvegarde de l'utilisateur AKOSCB : $akoscbUser")
    }

    fun removeCard(id: String?, listener: OkHttpResponseListener) {
        // A null id is concatenated as the text "null", so the DELETE goes to the CARDS endpoint
        // followed by "/null" instead of failing here.
        val req = Network.Builder
                .delete(URL.CARDS.endpoint + "/" + id)
                .setTag(UrlTag.AKOSCB_REMOVE_CARD)
                .addHeaders("Authorization", "Basic " + Network.getAuthStr())

        // The cast throws ClassCastException if the builder returned by Network.Builder.delete is
        // not a DeleteRequestBuilder. getAsOkHttpResponse hands the raw OkHttp Response to the
        // listener, so checking the status code is left to the caller.
        Network.requestDelete(req as ANRequest.DeleteRequestBuilder).getAsOkHttpResponse(listener)
    }


    /**
     * Null or unknown codes fall back to "Erreur MP". Many known codes also map to "Erreur MP", so
     * from the text alone a caller cannot tell one of those codes from an unknown code.
     */
    fun translateError(errorCode: String?): String {
        return translateError(errorCode, "Erreur MP")
    }

    /**
     * The whole table is built again on every call and discarded after a single lookup. The result
     * is always either the matching message or defaultValue.
     */
    private fun translateError(errorCode: String?, defaultValue: String): String {
        // Values are typed Any, but every entry put here is a String, which keeps the cast in the
        // return line from failing.
        val map = HashMap<String, Any>()
        // Keys are matched exactly, case included, so "Error.url.not.found" would not match and
        // would get the default.
        map["error.server.not.reachable"] =
                "Server not reachable"
        map["error.url.not.found"] = "Not found"
        // The {{fieldName}} placeholder, like {{entityName}} below, is returned as written;
        // nothing in this method fills it in.
        map["error.NotNull"] =
                "Field {{fieldName}} cannot be empty!"
        map["error.Size"] =
                "Field {{fieldName}} does not meet min/max size requirements!"
        map["error.userexists"] = "Login name already used!"
        map["error.emailexists"] =
                "E-mail is already in use!"
        map["error.idexists"] =
                "A new {{entityName}} cannot already have an ID"
        // This key contains "error" twice, and a server code must carry that exact text to get
        // this message.
        map["error.error.ws.generic"] =
                "Erreur inattendue"
        /**********-------------           -------------**********/
        /**********----------- Fixed errors -----------**********/
        /**********-------------           -------------*********/
        map["error.customer.not_found"] = "Client pas trouvé"
        map["error.customer.idexists"] = "Client existe déjà"
        map["error.customer.required"] =
                "Vous voulez effectuer une action client specifique, et vous n'avez pas choisi un client dans votre profil."
        // The entries from the customer codes down to error.user.not_found give French messages
        // for application-level codes.
        map["error.cabuser.not_found"] = "Utilisateur pas trouvé"
        map["error.document.not_found"] = "Document pas trouvé"
        map["error.driver.already_exists"] = "Chauffeur exist déjà."
        map["error.driver.not_found"] = "Chauffeur pas trouvé"
        map["error.card.inactive"] = "Carte inactive"
        map["error.card.invalid_state"] = "Carte est dans un status invalide."
        map["error.card.not_found"] = "Carte pas trouvé"
        map["error.mail.could_not_be_sent"] = "Pas possible d'envoyer l'email."
        map["error.mail.not_found"] = "Fichier émail pas trouvé"
        map["error.transaction.already_finished"] = "Transaction déjà fini"
        map["error.transaction.already_in_progress"] = "Tranaction déjà en cours"
        map["error.user.blocked"] = "Utilisateur inactive"
        map["error.user.not_found"] = "Pas trouvé"
        /**********-------------              -------------*********/
        /**********----------- MANGO PAY errors -----------*********/
        /**********-------------              -------------*********/
        map["error.mango.error.generic"] = "Erreur MP"

        // Many codes under the error.mango prefix map to "Erreur MP", the same as the default,
        // while the spending-limit codes share "Plafond de dépenses atteint". For example,
        // "error.mango.transaction.card_limit" gives "Plafond de dépenses atteint".
        map["error.mango.transaction.user_not_redirected"] = "Erreur MP"
        map["error.mango.transaction.user_cancelled"] = "Erreur MP"
        map["error.mango.transaction.user_still_filling_in"] = "Erreur MP"
        map["error.mango.transaction.user_paymentsession_expired"] = "Erreur MP"
        map["error.mango.transaction.user_not_completed"] = "Erreur MP"
        map["error.mango.transaction.do_not_honnor"] = "Plafond de dépenses atteint"
        map["error.mango.transaction.bank_amount_limit_reached"] = "Plafond de dépenses atteint"
        map["error.mango.transaction.terminal"] = "Erreur MP"
        map["error.mango.transaction.card_limit"] = "Plafond de dépenses atteint"
        map["error.mango.transaction.card_expired"] = "Carte expirée"
        // Several values end with a space, which is returned as is. This one differs from the
        // bank_general text only by that trailing space.
        map["error.mango.transaction.card_inactive"] =
                "La carte ou le compte bancaire associé sont indiqués comme étant inactifs. Pour plus d’informations, contactez votre banque. "
        map["error.mango.transaction.card_disabled"] =
                "La carte ou le compte bancaire associé sont indiqués comme étant inactifs. Pour plus d’informations, contactez votre banque. "
        map["error.mango.transaction.maximum_attempts_reached"] = "Erreur MP"
        map["error.mango.transaction.maximum_amount_reached"] = "Plafond de dépenses atteint"
        map["error.mango.transaction.maximum_users_reached"] =
                "Veuillez ré-essayer plus tard, svp."
        map["error.mango.transaction.debit_limit_reached"] = "Plafond de dépenses atteint"
        map["error.mango.transaction.amount_limit_contribution_reached"] = "Erreur MP"
        map["error.mango.transaction.bank_general"] =
                "La carte ou le compte bancaire associé sont indiqués comme étant inactifs. Pour plus d’informations, contactez votre banque."
        map["error.mango.transaction.already_refunded"] = "Erreur MP"
        map["error.mango.transaction.refund_exceeds_amount"] = "Erreur MP"
        map["error.mango.transaction.refund_exceeds_fee_amount"] = "Erreur MP"
        map["error.mango.transaction.balance_insufficient"] = "Erreur MP"
        map["error.mango.transaction.duplicate_operation"] = "Erreur MP"
        map["error.mango.transaction.withdrawal_error"] = "Erreur MP"
        map["error.mango.transaction.bankwire_refused"] = "Erreur MP"
        map["error.mango.transaction.author_not_walletowner"] = "Erreur MP"
        map["error.mango.transaction.insufficient_wallet_balance"] = "Erreur MP"
        map["error.mango.transaction.exceptional"] = "Erreur MP"
        map["error.mango.transaction.refused_by_fraud"] = "Erreur MP"
        // These two keys differ only in who reached the annual limit: the driver ("chauffeur") for
        // bank_kyc, the user for debituser_kyc.
        map["error.mango.transaction.blocked_by_bank_kyc"] = "Limite annuelle de € atteinte par le chauffeur"
        map["error.mango.transaction.blocked_by_debituser_kyc"] = "Limite annuelle de € atteinte par l’utilisateur"

        map["error.mango.operation.unsufficient_wallet_balance"] = "Erreur MP"
        map["error.mango.operation.invalid_author"] = "Erreur MP"
        map["error.mango.operation.transaction_amount_exceeded"] =
                "Erreur MP"
        map["error.mango.operation.transaction_amount_too_low"] = "Erreur MP"
        map["error.mango.operation.transaction_amount_invalid"] = "Erreur MP"
        map["error.mango.operation.creditedfunds_too_low"] = "Erreur MP"
        // The operation-level generic code asks the user to retry later, while
        // error.mango.error.generic gives the plain "Erreur MP".
        map["error.mango.operation.generic"] = "Veuillez ré-essayer plus tard, svp."


        // The input-validation card codes (number, holder, expiry, CVV, dates) share "Données
        // saisies invalides.", so the user is told to correct the entries without learning which
        // one is wrong.
        map["error.mango.card.invalid_number"] = "Données saisies invalides."
        map["error.mango.card.invalid_card_holder"] = "Données saisies invalides."
        map["error.mango.card.invalid_pin"] = "Erreur MP"
        map["error.mango.card.invalid_pin_format"] = "Erreur MP"
        map["error.mango.card.token_processing_error"] = "Erreur MP"
        map["error.mango.card.token_error"] = "Veuillez ré-essayer plus tard, svp."
        map["error.mango.card.cardnumber_invalid"] = "Données saisies invalides."
        map["error.mango.card.expirydate_missing"] = "Données saisies invalides."
        map["error.mango.card.cvv"] = "Données saisies invalides."
        map["error.mango.card.callbackurl_invalid_format"] = "Erreur MP"
        map["error.mango.card.registrationdate_invalid"] = "Erreur MP"
        map["error.mango.card.date_invalid"] = "Données saisies invalides."
        map["error.mango.card.ccv_invalid"] = "Données saisies invalides."
        map["error.mango.card.returnurl_invalid"] = "Erreur MP"
        map["error.mango.card.internal_error"] =
                "Veuillez ré-essayer plus tard, svp."
        map["error.mango.card.invalid_http_method"] = "Erreur MP"
        map["error.mango.card.credentials_incorrect"] = "Erreur MP"
        map["error.mango.card.account_locked"] = "Erreur MP"
        map["error.mango.card.card_inactive"] =
                "La carte ou le compte bancaire associé sont indiqués comme étant inactifs. Pour plus d’informations, contactez votre banque"
        map["error.mango.card.card_expired"] = "Carte expirée"
        map["error.mango.card.clientcertificate_disabled"] = "Erreur MP"
        map["error.mango.card.no_permissions"] = "Erreur MP"
        map["error.mango.card.delay_exceeded"] =
                "Veuillez ré-essayer plus tard, svp."

        // 3DS codes split two ways: session_expired and authentication_failed give the
        // failed-authentication text, while not_compatible and not_enrolled give the text about
        // the card lacking 3D Secure.
        map["error.mango.3ds.not_available"] = "Erreur MP"
        map["error.mango.3ds.session_expired"] =
                "Echec de votre authentification 3D Secure."
        map["error.mango.3ds.not_compatible"] =
                "Votre carte n’ayant pas l’option 3D Secure activée, nous ne pouvons l’enregistrer pour des raisons de sécurité. Pour plus d’informations, contactez votre banque. "
        map["error.mango.3ds.not_enrolled"] =
                "Votre carte n’ayant pas l’option 3D Secure activée, nous ne pouvons l’enregistrer pour des raisons de sécurité. Pour plus d’informations, contactez votre banque. "
        map["error.mango.3ds.authentication_failed"] =
                "Echec de votre authentification 3D Secure."

        map["error.mango.technical.psp_configuration_error"] = "Erreur MP"
        map["error.mango.technical.psp_error"] = "Veuillez réessayer plus tard"
        map["error.mango.technical.bank_error"] = "Erreur MP"
        map["error.mango.technical.technical_error"] =
                "Veuillez réessayer plus tard"
        // The key is spelled "timout", so a code spelled "timeout" does not match and gets the
        // default.
        map["error.mango.technical.timout"] =
                "Veuillez ré-essayer plus tard, svp."

        // Every fraud code shares one message except opposition_on_bank, whose text mentions the
        // associated account.
        map["error.mango.fraud.policy_error"] =
                "Problème de sécurité sur carte ou compte bancaire."
        map["error.mango.fraud.counterfeit_card"] =
                "Problème de sécurité sur carte ou compte bancaire."
        map["error.mango.fraud.lost_card"] =
                "Problème de sécurité sur carte ou compte bancaire."
        map["error.mango.fraud.stolen_card"] =
                "Problème de sécurité sur carte ou compte bancaire."
        map["error.mango.fraud.card_bin_notauthorized"] =
                "Problème de sécurité sur carte ou compte bancaire."
        map["error.mango.fraud.security_violation"] =
                "Problème de sécurité sur carte ou compte bancaire."
        map["error.mango.fraud.fraud_supected_by_bank"] =
                "Problème de sécurité sur carte ou compte bancaire."
        map["error.mango.fraud.opposition_on_bank"] =
                "Problème de sécurité sur la carte ou le compte bancaire associé."
        map["error.mango.fraud.transaction_blocked"] =
                "Problème de sécurité sur carte ou compte bancaire."
        map["error.mango.fraud.wallet_blocked"] =
                "Problème de sécurité sur carte ou compte bancaire."
        map["error.mango.fraud.user_blocked"] =
                "Problème de sécurité sur carte ou compte bancaire."
        // The document.failed group and the kyc group below use the same suffixes with the same
        // texts, so both prefixes give the user identical messages.
        map["error.mango.document.failed.document_unreadable"] =
                "Le document d’identité envoyé est illisible. "
        map["error.mango.document.failed.document_not_accepted"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.document.failed.document_has_expired"] =
                "Le document d’identité envoyé est expiré."
        // The leading space is kept in the returned text, as are the trailing spaces on other
        // entries.
        map["error.mango.document.failed.document_incomplete"] =
                " Le document d’identité envoyé est vide."
        map["error.mango.document.failed.document_missing"] =
                "Le document d’identité envoyé est vide."
        map["error.mango.document.failed.document_do_not_match_user_data"] =
                "Le document d’identité envoyé est incohérent avec les informations personnelles que vous avez saisies. "
        map["error.mango.document.failed.document_do_not_match_account_data"] =
                "Le document d’identité envoyé est incohérent avec les informations personnelles que vous avez saisies "
        map["error.mango.document.failed.document_specific_case"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.document.failed.document_falsified"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.document.failed.underage_person"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.document.failed.trigger_peps"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.document.failed.trigger_sanctions_lists"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.document.failed.trigger_interpol"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.document.failed.other"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.kyc.document_unreadable"] =
                "Le document d’identité envoyé est illisible. "
        map["error.mango.kyc.document_not_accepted"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.kyc.document_has_expired"] =
                "Le document d’identité envoyé est expiré."
        map["error.mango.kyc.document_incomplete"] =
                " Le document d’identité envoyé est vide."
        map["error.mango.kyc.document_missing"] =
                "Le document d’identité envoyé est vide."
        map["error.mango.kyc.document_do_not_match_user_data"] =
                "Le document d’identité envoyé est incohérent avec les informations personnelles que vous avez saisies. "
        map["error.mango.kyc.document_do_not_match_account_data"] =
                "Le document d’identité envoyé est incohérent avec les informations personnelles que vous avez saisies "
        map["error.mango.kyc.document_specific_case"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.kyc.document_falsified"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.kyc.underage_person"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.kyc.trigger_peps"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.kyc.trigger_sanctions_lists"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.kyc.trigger_interpol"] =
                "Le document d’identité envoyé n’est pas accepté."
        map["error.mango.kyc.other"] =
                "Le document d’identité envoyé n’est pas accepté."

        // This key sits outside the error.mango prefix. It is the only entry saying a card cannot
        // be deleted while it pays for the current ride.
        map["error.card.in_use"] =
                "Cette carte ne peut actuellement pas être supprimée car elle est utilisée pour payer la course en cours. Si vous ne souhaitez pas utiliser cette carte, veuillez annuler la course."
        // containsKey guards the cast. A present key returns its stored String, and null or a
        // missing key returns defaultValue. For example, "error.card.not_found" gives "Carte pas
        // trouvé", and "error.nope" gives "Erreur MP" through the public overload.
        return if (map.containsKey(errorCode)) map[errorCode] as String else defaultValue
    }

}
