package fr.calnofen.allexi.utils

import android.Manifest
import android.app.Application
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

    @Test
    fun timeRules() {
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
            assertEquals(-120, TimeUtils.getTimezoneOffsetMinutes())
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"))
            assertEquals(300, TimeUtils.getTimezoneOffsetMinutes())
        } finally {
            TimeZone.setDefault(saved)
        }
        val t = 1_700_000_000_000L
        assertEquals(t - 30 * 60_000L, TimeUtils.addTimeToDatetime(t, Calendar.MINUTE, -30))
    }

    @Test
    fun permissionsAreAllGrantedOnlyWhenEveryStartPermissionIs() {
        val app = RuntimeEnvironment.getApplication()
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertFalse(PermissionsUtils.hasPermissions(app, location))
        shadowOf(app).grantPermissions(*location)
        assertTrue(PermissionsUtils.hasPermissions(app, location))
        assertFalse(PermissionsUtils.allPermissionsGranted(app))
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_EXTERNAL_STORAGE)
        assertTrue(PermissionsUtils.allPermissionsGranted(app))
    }
}
