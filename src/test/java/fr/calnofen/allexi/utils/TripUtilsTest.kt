/*
 * Checks that TripUtils.parseCodePromo splits a trip message, built from the codepromo string,
 * into the promo code and the rest, giving null for an absent code or a null message.
 */
package fr.calnofen.allexi.utils

import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripUtilsTest {

    @Test
    fun codePromoIsReadBackFromTheTripMessage() {
        val promo = MainApplication.instance!!.getString(R.string.codepromo, "ABC")
        // The space between the promo text and the rest is dropped, and a message holding only the
        // promo gives "" for the rest.
        assertEquals(Pair("ABC", "porte 2"), TripUtils.parseCodePromo("$promo porte 2"))
        assertEquals(Pair("ABC", ""), TripUtils.parseCodePromo(promo))
        assertEquals(Pair(null, "porte 2"), TripUtils.parseCodePromo("porte 2"))
        assertEquals(Pair(null, null), TripUtils.parseCodePromo(null))
    }
}
