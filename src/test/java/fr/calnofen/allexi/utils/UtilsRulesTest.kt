/*
 * Robolectric tests of small utility rules: card number, card type and expiry checks, time-zone
 * offset, date arithmetic, permission checks, dp-to-pixel conversion and map geometry. The plain
 * Application set in @Config makes Robolectric use it in place of the app's own application class.
 * The time-zone test restores the default zone it changes.
 */
package fr.calnofen.allexi.utils

import android.Manifest
import android.app.Application
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UtilsRulesTest {

    /**
     * Builds an expiry string relative to the current month; Calendar.MONTH counts from 0, hence
     * the +1, so month index 11 in a year ending in 09 gives "1209".
     */
    private fun mmyy(monthsFromNow: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, monthsFromNow)
        return String.format("%02d%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) % 100)
    }

    @Test
    fun creditCardChecks() {
        // 4111111111111111 passes the checksum, changing its last digit breaks it, and a six-digit
        // number is refused.
        assertTrue(CreditCardUtils.isValid("4111111111111111"))
        assertFalse(CreditCardUtils.isValid("4111111111111112"))
        assertFalse(CreditCardUtils.isValid("411111"))

        // A leading 4 gives type 1, both 5412 and 2221 give type 2, 3782 gives 0, and type 0 is
        // not a valid type.
        assertEquals(1, CreditCardUtils.getCardType("4970"))
        assertEquals(2, CreditCardUtils.getCardType("5412"))
        assertEquals(2, CreditCardUtils.getCardType("2221"))
        assertEquals(0, CreditCardUtils.getCardType("3782"))
        assertFalse(CreditCardUtils.isValidType(0))
        assertEquals("MASTERCARD", CreditCardUtils.getCardTypeById(2))

        // The current month still counts as valid, as does a month 14 months ahead, while last
        // month is expired.
        assertTrue(CreditCardUtils.isValidDate(mmyy(0)))
        assertTrue(CreditCardUtils.isValidDate(mmyy(14)))
        assertFalse(CreditCardUtils.isValidDate(mmyy(-1)))
        assertFalse(CreditCardUtils.isValidDate("1399"))
    }

    @Test
    fun timeRules() {
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
            // A zone two hours ahead of UTC gives -120, so the offset is the number of minutes to
            // add to local time to reach UTC.
            assertEquals(-120, TimeUtils.getTimezoneOffsetMinutes())
        } finally {
            // Restored in finally so that later tests in the same JVM keep the original default
            // zone.
            TimeZone.setDefault(saved)
        }
        val t = 1_700_000_000_000L
        // Minus 30 minutes is t minus 30 × 60,000 = 1,800,000 ms.
        assertEquals(t - 30 * 60_000L, TimeUtils.addTimeToDatetime(t, Calendar.MINUTE, -30))
    }

    @Test
    fun permissionsAreAllGrantedOnlyWhenEveryStartPermissionIs() {
        val app = RuntimeEnvironment.getApplication()
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertFalse(PermissionsUtils.hasPermissions(app, location))
        shadowOf(app).grantPermissions(*location)
        assertTrue(PermissionsUtils.hasPermissions(app, location))
        // Location alone does not make allPermissionsGranted true, but it does once the five
        // permissions below are also granted.
        assertFalse(PermissionsUtils.allPermissionsGranted(app))
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES)
        assertTrue(PermissionsUtils.allPermissionsGranted(app))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun dpToPixelsAtA240DpiDensity() {
        // hdpi means 240 dpi, a scale of 1.5, so 10 dp gives 15 px.
        assertEquals(15, Utils.convertDpToPixel(10, RuntimeEnvironment.getApplication()))
    }

    @Test
    fun taxiGeometry() {
        // Toulouse - Paris : environ 588 km à vol d'oiseau
        assertEquals(588.0, MapUtils.getDistanceFromLatLonInKm(43.6045, 1.4440, 48.8566, 2.3522), 5.0)
        // Going one degree of longitude along the equator heads due east, a bearing of 90.
        assertEquals(90f, MapUtils.getBearing(LatLng(0.0, 0.0), LatLng(0.0, 1.0)), 0.01f)
        // 15 and 0.5 give exactly 30, the first argument divided by the second.
        assertEquals(30.0, MapUtils.getSpeed(15.0, 0.5), 0.0)
    }
}
