/*
 * Robolectric tests that run TokenRequest, GisRequest and Network against a local HTTP server. A
 * token is fetched, then refreshed once its expiry is forced to zero. A search holding a token the
 * server will not refresh must still end with a valid token. Two requests that first fail to
 * connect must later reach the server with their headers and bodies unchanged. The @Before step
 * clears the stored token, so no test sees a token left by another.
 */
package fr.calnofen.allexi.network

import android.os.Looper
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.sun.net.httpserver.HttpServer
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.model.Token
import fr.calnofen.allexi.utils.Variables
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TokenRequestTest {

    @Before
    fun pointAtStandIn() {
        StandIn.server
        // Every test starts with no token, which is why the first assertion of the first test
        // expects an invalid one.
        Variables.TOKEN.TOKEN = null
    }

    @Test
    fun tokenIsFetchedThenRefreshedOnceExpired() {
        assertFalse(TokenRequest.accessTokenIsValid())
        assertFalse(TokenRequest.accesToken(true))      // nothing to refresh yet
        assertTrue(TokenRequest.accesToken())
        assertTrue(TokenRequest.accessTokenIsValid())

        val first = Variables.TOKEN.TOKEN!!
        // The token keeps both strings but gets 0 as its third argument, and the next line shows
        // that this alone makes accessTokenIsValid return false.
        Variables.TOKEN.TOKEN = Token(first.access_token, first.refresh_token, 0)
        assertFalse(TokenRequest.accessTokenIsValid())
        assertTrue(TokenRequest.accesToken(true))
        assertTrue(TokenRequest.accessTokenIsValid())
        // The refresh must store a new access token, not the old one again, so the server issues a
        // fresh one on each refresh.
        assertNotEquals(first.access_token, Variables.TOKEN.TOKEN!!.access_token)
    }

    @Test
    fun refusedRefreshFallsBackToANewToken() {
        // A search with a token the server no longer refreshes: the request gets a new token and is sent
        Variables.TOKEN.TOKEN = Token("expired", "unknown", 0)
        assertNotNull(GisRequest.nearbySearch(43.6045, 1.4442, 100, null, null))
        // The fallback leaves a valid token stored, not only a request that went out.
        assertTrue(TokenRequest.accessTokenIsValid())
    }

    @Test
    fun aRequestResentAfterAConnectionErrorGoesOutAsBuilt() {
        // Port 0 asks the system for a free port, and use closes the socket again, so nothing
        // listens there and both requests below fail to connect.
        val port = ServerSocket(0).use { it.localPort }
        val quiet = object : StringRequestListener {
            override fun onResponse(response: String?) {}
            override fun onError(anError: ANError?) {}
        }
        Network.request(AndroidNetworking.upload("http://127.0.0.1:$port/").setTag("up").addHeaders("Authorization", "Basic a2V5")
            .addMultipartParameter("city", "Toulouse")).getAsString(quiet)
        Network.request(Network.TCPostRequestBuilder("http://127.0.0.1:$port/").setTag("json")
            .addJSONObjectBody(JSONObject().put("path", "C:\\temp"))).getAsString(quiet)
        // Waits for the worker threads to fail, so that their error callbacks are already posted
        // to the main looper before it is idled.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()     // no server yet: both are resent 2 s later
        val sent = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            val h = ex.requestHeaders
            sent.add("${h.getFirst("Authorization")} ${h.getFirst("Content-Type")} ${String(ex.requestBody.readBytes())}")
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.start()
        try {
            // Moves the Robolectric main-looper clock forward by 2 s, so that the delayed resends
            // run now instead of waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // The two requests may arrive in either order, so each is polled with a 5 s timeout
            // and matched with any or in rather than by position.
            val got = listOf(sent.poll(5, TimeUnit.SECONDS), sent.poll(5, TimeUnit.SECONDS))
            assertTrue("$got", got.any { it.startsWith("Basic a2V5 multipart/form-data; boundary=") && "Toulouse" in it })
            // The Kotlin literal "C:\\temp" holds a single backslash, and JSONObject escapes it in
            // its output, so the raw string expects C:\\temp in the body.
            assertTrue("$got", """null application/json; charset=utf-8 {"path":"C:\\temp"}""" in got)
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0)
        }
    }
}
