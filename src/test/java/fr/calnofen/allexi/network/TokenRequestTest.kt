package fr.calnofen.allexi.network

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
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenRequestTest {

    @Before
    fun pointAtStandIn() {
        StandIn.server
        Variables.TOKEN.TOKEN = null
    }

    @Test
    fun tokenIsFetchedThenRefreshedOnceExpired() {
        assertFalse(TokenRequest.accessTokenIsValid())
        assertFalse(TokenRequest.accesToken(true))      // nothing to refresh yet
        assertTrue(TokenRequest.accesToken())
        assertTrue(TokenRequest.accessTokenIsValid())

        val first = Variables.TOKEN.TOKEN!!
        Variables.TOKEN.TOKEN = Token(first.access_token, first.refresh_token, 0)
        assertFalse(TokenRequest.accessTokenIsValid())
        assertTrue(TokenRequest.accesToken(true))
        assertTrue(TokenRequest.accessTokenIsValid())
        assertNotEquals(first.access_token, Variables.TOKEN.TOKEN!!.access_token)
    }

    @Test
    fun refusedRefreshFallsBackToANewToken() {
        // A search with a token the server no longer refreshes: the request gets a new token and is sent
        Variables.TOKEN.TOKEN = Token("expired", "unknown", 0)
        assertNotNull(GisRequest.nearbySearch(43.6045, 1.4442, 100, null, null))
        assertTrue(TokenRequest.accessTokenIsValid())
    }
}
