/*
 * Builds HTTP requests on the AndroidNetworking library against an API or hub base URL, times each
 * one with a Firebase Performance trace, and replays a request after a connection error. Builder
 * joins a base URL from ServerInfo to an endpoint; the post, put and patch builders swap a null
 * JSON object for an empty one and wrap JSON arrays. One of the request overloads wraps a builder
 * in TCRequest, which starts its trace, then a getAs* call stops it, keeps the listener and sends.
 * On a connection error, deliverError waits 2000 ms on the main thread and newRequest resends
 * through the kept listeners. init must run before any of this.
 */
package fr.calnofen.allexi.network

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.BitmapRequestListener
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.StringRequestListener
import com.google.firebase.FirebaseApp
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import fr.calnofen.allexi.main.prefs
import fr.calnofen.allexi.utils.Utils

import java.io.UnsupportedEncodingException

import org.json.JSONArray
import org.json.JSONObject

@Suppress("UNUSED")
class Network {
    companion object {

        /**
         * Lazy, so FirebasePerformance.getInstance is only called on the first read of
         * firebasePerformance, which lets init set up FirebaseApp first.
         */
        private val firebasePerformanceDelegate: Lazy<FirebasePerformance> = lazy {
            FirebasePerformance.getInstance()
        }

        val firebasePerformance: FirebasePerformance by firebasePerformanceDelegate

        /**
         * Sets up AndroidNetworking for the builders and the default FirebaseApp used for the
         * traces; call it once, before building any request.
         */
        fun init(context: Context) {
            AndroidNetworking.initialize(context)
            FirebaseApp.initializeApp(context)
        }

        /**
         * Re-sends a request as it was built: same method, URL, headers and body, multipart parts
         * included. Method codes: 0 GET, 1 POST, 2 PUT, 3 DELETE, 5 PATCH; any other code sends
         * nothing.
         */
        fun newRequest(request: TCRequest) {
            // model is the request itself for a listed method code and null otherwise, so the
            // checks below skip every branch for an unlisted code.
            val model = if (request.method in listOf(0, 1, 2, 3, 5)) request else null
            // Each listener was stored by the matching getAs* override on the earlier send, so
            // calling it again sends the same request object through the same callback and stores
            // the listener again.
            if (request.mOkHttpResponseListener != null && model != null) {
                model.getAsOkHttpResponse(request.mOkHttpResponseListener)
            }
            if (request.mJSONObjectRequestListener != null && model != null) {
                model.getAsJSONObject(request.mJSONObjectRequestListener)
            }
            if (request.mJSONArrayRequestListener != null && model != null) {
                model.getAsJSONArray(request.mJSONArrayRequestListener)
            }
            if (request.mStringRequestListener != null && model != null) {
                model.getAsString(request.mStringRequestListener)
            }
            if (request.mBitmapRequestListener != null && model != null) {
                model.getAsBitmap(request.mBitmapRequestListener)
            }
        }

        // Récupérer la requete
        fun request(request: ANRequest.GetRequestBuilder<*>): TCRequest {
            return TCRequest(request)
        }

        fun request(request: ANRequest.PostRequestBuilder<*>): TCRequest {
            return TCRequest(request)
        }

        fun request(request: ANRequest.PatchRequestBuilder): TCRequest {
            return TCRequest(request)
        }

        fun request(request: ANRequest.PutRequestBuilder): TCRequest {
            return TCRequest(request)
        }

        fun requestDelete(request: ANRequest.DeleteRequestBuilder): TCRequest {
            return TCRequest(request)
        }

        fun request(request: ANRequest.MultiPartBuilder<*>): TCRequest {
            return TCRequest(request)
        }

        /**
         * Gson maps the statusCode and statusMessage fields onto ConnectionFailure, so
         * {"statusCode":404,"statusMessage":"Not found"} gives ConnectionFailure(404, "Not
         * found"). Malformed JSON throws, and the catch returns code 0 with a generic message.
         */
        fun getErrorBody(body: String?): ConnectionFailure {
            return try {
                Gson().fromJson(body, ConnectionFailure::class.java)
            } catch (e: Exception) {
                ConnectionFailure(0, "Impossible de joindre le serveur, merci de réessayer plus tard")
            }
        }

        /**
         * Joins the stored login email and the saved password as "email:password" and
         * Base64-encodes it with Utils, the usual payload of a Basic authorization header. If the
         * encoding throws UnsupportedEncodingException, the error is logged and the initial empty
         * string is returned.
         */
        fun getAuthStr(): String {
            val apiUserEmail = Utils.loginEmail
            val apiUserPwd = prefs.loginPwd

            var authStr = ""
            try {
                authStr = Utils.encodeToBase64String("$apiUserEmail:$apiUserPwd")
            } catch (e: UnsupportedEncodingException) {
                Utils.loge("CommandFragment", "Impossible d'encoder la chaine d'authentification en basic")
            }
            return authStr
        }

        /**
         * The getter of a property named authStr would have the same JVM signature as
         * getAuthStr(), so JvmName renames it to stop the two from clashing.
         */
        @get:JvmName("authStrProperty") val authStr: String get() = getAuthStr()
    }

    class Builder {
        companion object {
            fun get(url: URL): ANRequest.GetRequestBuilder<*> {
                return AndroidNetworking.get(ServerInfo.getInstance().apiUrl + "/" + url.endpoint)
            }

            fun get(url: String): ANRequest.GetRequestBuilder<*> {
                return AndroidNetworking.get(ServerInfo.getInstance().apiUrl + "/" + url)
            }

            /**
             * The *Net variants take a full URL with no base prefix.
             */
            fun getNet(url: String): ANRequest.GetRequestBuilder<*> {
                return AndroidNetworking.get(url)
            }

            fun getHub(url: URL): ANRequest.GetRequestBuilder<*> {
                return AndroidNetworking.get(ServerInfo.getInstance().hubUrl + "/" + url.endpoint)
            }

            fun getHub(url: String): ANRequest.GetRequestBuilder<*> {
                return AndroidNetworking.get(ServerInfo.getInstance().hubUrl + "/" + url)
            }

            /**
             * post, put and patch return the TC builders below, so JSON bodies are rewritten
             * before sending; get, delete and upload return the library builders unchanged.
             */
            fun post(url: URL): TCPostRequestBuilder {
                return TCPostRequestBuilder(ServerInfo.getInstance().apiUrl + "/" + url.endpoint)
            }

            fun post(url: String): TCPostRequestBuilder {
                return TCPostRequestBuilder(ServerInfo.getInstance().apiUrl + "/" + url)
            }

            fun postHub(url: URL): TCPostRequestBuilder {
                return TCPostRequestBuilder(ServerInfo.getInstance().hubUrl + "/" + url.endpoint)
            }

            fun postHub(url: String): TCPostRequestBuilder {
                return TCPostRequestBuilder(ServerInfo.getInstance().hubUrl + "/" + url)
            }

            internal fun postNet(url: String): TCPostRequestBuilder {
                return TCPostRequestBuilder(url)
            }

            fun put(url: URL): TCPutRequestBuilder {
                return TCPutRequestBuilder(ServerInfo.getInstance().apiUrl + "/" + url.endpoint)
            }

            fun put(url: String): TCPutRequestBuilder {
                return TCPutRequestBuilder(ServerInfo.getInstance().apiUrl + "/" + url)
            }

            internal fun putNet(url: String): TCPutRequestBuilder {
                return TCPutRequestBuilder(url)
            }

            fun patch(url: URL): TCPatchRequestBuilder {
                return TCPatchRequestBuilder(ServerInfo.getInstance().apiUrl + "/" + url.endpoint)
            }

            fun patch(url: String): TCPatchRequestBuilder {
                return TCPatchRequestBuilder(ServerInfo.getInstance().apiUrl + "/" + url)
            }

            internal fun patchNet(url: String): TCPatchRequestBuilder {
                return TCPatchRequestBuilder(url)
            }

            fun delete(url: URL): ANRequest.DeleteRequestBuilder {
                return AndroidNetworking.delete(ServerInfo.getInstance().apiUrl + "/" + url.endpoint)
            }

            fun delete(url: String): ANRequest.DeleteRequestBuilder {
                return AndroidNetworking.delete(ServerInfo.getInstance().apiUrl + "/" + url)
            }

            fun upload(url: String): ANRequest.MultiPartBuilder<*> {
                return AndroidNetworking.upload(ServerInfo.getInstance().apiUrl + "/" + url)
            }
        }
    }

    class TCPostRequestBuilder(url: String) : ANRequest.PostRequestBuilder<ANRequest.PostRequestBuilder<*>>(url) {
        /**
         * A null object is sent as the empty body {} instead of being passed on as null.
         */
        override fun addJSONObjectBody(jsonObject: JSONObject?): ANRequest.PostRequestBuilder<*> {
            return if (jsonObject == null) {
                super.addJSONObjectBody(JSONObject())
            } else super.addJSONObjectBody(jsonObject)
        }

        override fun addJSONArrayBody(jsonArray: JSONArray?): ANRequest.PostRequestBuilder<*> {
            // The array is not sent as an array: it is nested under "data" in an object body, so
            // [1,2] goes out as {"data":[1,2]}.
            return super.addJSONObjectBody(
                    JSONObject(mapOf("data" to jsonArray))
            )
        }
    }

    class TCPutRequestBuilder(url: String) : ANRequest.PutRequestBuilder(url) {
        /**
         * Put and patch builders extend the library's post builder, which is why these overrides
         * return PostRequestBuilder; the body rules match TCPostRequestBuilder.
         */
        override fun addJSONObjectBody(jsonObject: JSONObject?): ANRequest.PostRequestBuilder<*> {
            return if (jsonObject == null) {
                super.addJSONObjectBody(JSONObject())
            } else super.addJSONObjectBody(jsonObject)
        }

        override fun addJSONArrayBody(jsonArray: JSONArray?): ANRequest.PostRequestBuilder<*> {
            return super.addJSONObjectBody(
                    JSONObject(mapOf("data" to jsonArray))
            )
        }
    }

    class TCPatchRequestBuilder(url: String) : ANRequest.PatchRequestBuilder(url) {
        override fun addJSONObjectBody(jsonObject: JSONObject?): ANRequest.PostRequestBuilder<*> {
            return if (jsonObject == null) {
                super.addJSONObjectBody(JSONObject())
            } else super.addJSONObjectBody(jsonObject)
        }

        override fun addJSONArrayBody(jsonArray: JSONArray?): ANRequest.PostRequestBuilder<*> {
            return super.addJSONObjectBody(
                    JSONObject(mapOf("data" to jsonArray))
            )
        }
    }

    /**
     * A request whose Firebase trace runs from construction until the first getAs* call or error
     * delivery, and which keeps its listener so it can be sent again.
     */
    class TCRequest : ANRequest<ANRequest<*>> {
        constructor(request: GetRequestBuilder<*>) : super(request) {
            // Kotlin runs property initializers before a secondary constructor body, so the lazy
            // delegate already exists here; the first access creates the trace, named from the
            // request tag, and starts it.
            firebaseTrace.start()
        }

        constructor(request: PostRequestBuilder<*>) : super(request) {
            firebaseTrace.start()
        }

        constructor(request: PutRequestBuilder) : super(request) {
            firebaseTrace.start()
        }

        constructor(request: PatchRequestBuilder) : super(request) {
            firebaseTrace.start()
        }

        constructor(request: DeleteRequestBuilder) : super(request) {
            firebaseTrace.start()
        }

        constructor(request: MultiPartBuilder<*>) : super(request) {
            firebaseTrace.start()
        }

        /**
         * Lazy because the tag is only set once super(request) has copied it from the builder.
         */
        private val firebaseTrace: Trace by lazy {
            FirebasePerformance.getInstance().newTrace(this.tag.toString())
        }

        override fun deliverError(anError: ANError) {
            firebaseTrace.stop()
            Utils.loge("Network", anError.errorDetail)

            // A connection error does not reach the listener: after 2000 ms, newRequest sends this
            // same request again. Each further connection error schedules another send, so the
            // listener hears only of the first other outcome.
            if (anError.errorDetail == "connectionError") {
                Utils.loge("LoginActivity", "ERREUR : Aucune connexion, nouvelle tentative dans 20 secondes...")

                // Handler on the main looper, so the resend happens on the main thread whatever
                // thread delivered the error.
                Handler(Looper.getMainLooper())
                        .postDelayed({
                            newRequest(this)
                        }, 2000)

            } else if (anError.errorCode == 401) {
                Utils.loge("LoginActivity", "ERREUR : Vous devez être authentifié")
                super.deliverError(anError)

            } else {
                super.deliverError(anError)
            }
        }

        var mOkHttpResponseListener: OkHttpResponseListener? = null
        /**
         * Every getAs* override stops the trace, keeps the listener in its field for newRequest,
         * and then sends through the library.
         */
        override fun getAsOkHttpResponse(requestListener: OkHttpResponseListener?) {
            firebaseTrace.stop()
            mOkHttpResponseListener = requestListener
            super.getAsOkHttpResponse(requestListener)
        }

        var mJSONObjectRequestListener: JSONObjectRequestListener? = null
        override fun getAsJSONObject(requestListener: JSONObjectRequestListener?) {
            firebaseTrace.stop()
            mJSONObjectRequestListener = requestListener
            super.getAsJSONObject(requestListener)
        }

        var mJSONArrayRequestListener: JSONArrayRequestListener? = null
        override fun getAsJSONArray(requestListener: JSONArrayRequestListener?) {
            firebaseTrace.stop()
            mJSONArrayRequestListener = requestListener
            super.getAsJSONArray(requestListener)
        }

        var mStringRequestListener: StringRequestListener? = null
        override fun getAsString(requestListener: StringRequestListener?) {
            firebaseTrace.stop()
            mStringRequestListener = requestListener
            super.getAsString(requestListener)
        }

        var mBitmapRequestListener: BitmapRequestListener? = null
        override fun getAsBitmap(requestListener: BitmapRequestListener?) {
            firebaseTrace.stop()
            mBitmapRequestListener = requestListener
            super.getAsBitmap(requestListener)
        }
    }

    /**
     * Holds the two base URLs, read at construction from the system properties allexi.api.url and
     * allexi.hub.url, with a default for each when unset.
     */
    class ServerInfo {

        companion object {

            private var serverInfo: ServerInfo? = null

            /**
             * Returns serverInfo when it is set, otherwise a new ServerInfo that reads the
             * properties again.
             */
            fun getInstance(): ServerInfo {
                return if (serverInfo == null) {
                    ServerInfo()
                } else {
                    serverInfo!!
                }
            }
        }

        val apiUrl: String = System.getProperty("allexi.api.url", "https://api.example")
        val hubUrl: String = System.getProperty("allexi.hub.url", "https://hub.example")
    }

    /**
     * Error body model for getErrorBody: SerializedName maps the server's JSON names onto these
     * fields.
     */
    data class ConnectionFailure(@SerializedName("statusCode")
                                 val error_code: Int,
                                 @SerializedName("statusMessage")
                                 val message: String
    )
}
