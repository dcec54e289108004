package fr.calnofen.allexi.components

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import androidx.preference.PreferenceManager
import fr.calnofen.allexi.model.CalendarModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalendarHelperTest {

    /** The device's calendar: one writable calendar (id 7) for the account user@example.com */
    class DeviceCalendar : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(CalendarContract.Calendars._ID)).apply {
                if (args?.get(0) == "user@example.com") addRow(arrayOf(7L))
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            events.add(values!!)
            return Uri.withAppendedPath(uri, events.size.toString())
        }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun tripIsWrittenOnceToTheChosenAccountsCalendar() {
        Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val helper = CalendarHelper.getInstance(activity)
        helper.addEvent(CalendarModel(1_700_000_000_000L, "1 rue Alsace-Lorraine, Toulouse", "Gare Matabiau"))

        // No account chosen yet: the account chooser opens for BaseActivity's request code 1002
        helper.send()
        assertEquals(1002, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertEquals(0, events.size)

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("accountName", "user@example.com").apply()
        helper.send()
        helper.send()
        assertEquals(1, events.size)
        assertEquals(7L, events[0].getAsLong(CalendarContract.Events.CALENDAR_ID))
        assertEquals(1_700_000_000_000L, events[0].getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(1_700_001_800_000L, events[0].getAsLong(CalendarContract.Events.DTEND))
    }

    companion object {
        val events = ArrayList<ContentValues>()
    }
}
