/*
 * Robolectric tests that book a taxi for a later date and time through the screens, then check the
 * price, the calendar event and the My trips list. device() sets the default time zone to
 * Europe/Paris, registers DeviceCalendar as the calendar provider and gives Device.Geocoder one
 * Capitole address; zone() restores the saved zone afterwards. bookLater picks the destination,
 * date and time, orders, and returns the price read before ordering. created answers the dialogs
 * that follow, and comingTrips reads the texts of the trip list. Calendar rows the app inserts
 * land in the companion list events, which the tests read once the app has written to the
 * provider.
 */
package fr.calnofen.allexi.main

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Address
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Device
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.main.dialog.DuplicateTripDialog
import fr.calnofen.allexi.main.search.SearchAirportFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Device.Geocoder is installed as a Robolectric shadow for every test here, and device() sets the
 * addresses it holds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.Geocoder::class])
class LaterJobTest {

    /** The device's Calendar provider: one calendar, of the account on the device; the events written to it. */
    class DeviceCalendar : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every calendar query with a cursor that has one _ID column. The cursor holds the
         * single row 7 only when the first selection argument is ACCOUNT, so a query for any other
         * account, or with no arguments, finds no calendar.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(CalendarContract.Calendars._ID)).apply { if (args?.first() == ACCOUNT) addRow(arrayOf(7L)) }
        /**
         * Keeps each inserted row in events and returns the URI with the new list size as its id,
         * so the first event is uri/1 and the second uri/2; null values throw on the !!.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            events += values!!
            return ContentUris.withAppendedId(uri, events.size.toLong())
        }
        override fun getType(uri: Uri): String? = null
        /**
         * Deletes and updates change nothing and report zero rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        const val ACCOUNT = "lea.martin@example.org"
        /**
         * This list sits in the companion because Robolectric creates the provider instance, not
         * the test, so a static list is what both sides share. It outlasts each test, which is why
         * device() clears it.
         */
        val events = mutableListOf<ContentValues>()
    }

    /**
     * Read when JUnit builds the test instance, before device() switches to Paris, so zone() can
     * put the runner's own zone back.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun device() {
        // The value is dropped; only what the getter of StandIn.server does on access matters
        // here.
        StandIn.server
        // Because events is static, rows from an earlier test would otherwise count in the size
        // and single() checks.
        events.clear()
        // A phone in Toulouse: Paris time, its position, its calendar
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        // Registered under CalendarContract.AUTHORITY, so calendar URIs resolved through the
        // content resolver reach DeviceCalendar.
        Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        Host.position(43.6045, 1.4440)
        // The address under the map's centre
        Device.Geocoder.addresses = listOf(Address(Locale.FRANCE).apply {
            subThoroughfare = "2"; thoroughfare = "Place du Capitole"; postalCode = "31000"; locality = "Toulouse"
            countryName = "France"; latitude = 43.6045; longitude = 1.4440
            setAddressLine(0, "2 Place du Capitole, 31000 Toulouse, France")
        })
    }

    @After
    fun zone() = TimeZone.setDefault(zone)

    /** The dialog on screen that holds [id], if any. */
    private fun shown(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** [days] days from today at [hour]:[minute], on the device's clock. */
    private fun at(days: Int, hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
        // Uses the default zone, which is Paris once device() has run. Seconds and milliseconds
        // are zeroed so timeInMillis matches a time chosen in the pickers, which stop at the
        // minute. add on DAY_OF_MONTH carries into the next month, so 31 January plus 1 gives 1
        // February.
        add(Calendar.DAY_OF_MONTH, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * The user picks the destination (the airport, far enough to be priced above the minimum fare), chooses "later"
     * and the date and time of [time], then orders. Returns the price shown for that time.
     */
    private fun bookLater(base: BaseActivity, time: Calendar): String {
        // Opens tab 1 of the destination search, then picks its first airport.
        SearchJobTest.tab(base, R.id.arrivee, 1)
        SearchJobTest.pick(SearchAirportFragment.getInstance(), 0)
        base.findViewById<View>(R.id.button_commander_resa).performClick()
        Host.idle()
        // The date and time pickers sit in the same dialog window, so both are looked up from this
        // one decorView.
        val picker = (base.supportFragmentManager.findFragmentByTag("DateSelectDialog") as DateSelectDialog).dialog!!.window!!.decorView
        picker.findViewById<DatePicker>(R.id.datePicker).updateDate(time[Calendar.YEAR], time[Calendar.MONTH], time[Calendar.DAY_OF_MONTH])
        // This first btn_right confirms the date and brings up the time picker; the second one,
        // below, confirms the time.
        picker.findViewById<View>(R.id.btn_right).performClick()
        Host.idle(500)
        picker.findViewById<TimePicker>(R.id.timePicker).apply { hour = time[Calendar.HOUR_OF_DAY]; minute = time[Calendar.MINUTE] }
        picker.findViewById<View>(R.id.btn_right).performClick()
        Host.idle(2000)
        // Read before order_layout is clicked, so the returned text is the price shown for the
        // chosen time.
        val price = base.findViewById<TextView>(R.id.price).text.toString()
        base.findViewById<View>(R.id.order_layout).performClick()
        Host.idle(4000)
        return price
    }

    /** The answer to "add your bookings to your calendar?", then OK on "booking created". */
    private fun created(calendar: Int?) {
        assertNotNull(shown(R.id.order_end_message))
        // A non-null id answers the calendar question, found as the dialog that holds
        // button_cancel. With null nothing is clicked, so the next assertion then checks that the
        // question was never shown.
        if (calendar != null) shown(R.id.button_cancel)!!.findViewById<View>(calendar).performClick()
        assertNull(shown(R.id.button_cancel))
        shown(R.id.order_end_message)!!.findViewById<View>(R.id.button_action).performClick()
        Host.idle(500)
    }

    /** The coming trips, as My trips lists them. */
    private fun comingTrips(base: BaseActivity): List<String> {
        base.findViewById<View>(R.id.trip).performClick()
        Host.idle(3000)
        return Host.texts(base.window.decorView)
    }

    @Test
    fun bookForLater() {
        val base = Host.loggedIn("later@example.org")
        val time = at(1, 10, 30)
        bookLater(base, time)
        // First booking: the app asks to use the calendar; yes, then the account, then the permission
        created(R.id.button_action)
        // The first answer opens an account chooser for result; returning ACCOUNT as
        // KEY_ACCOUNT_NAME is what lets DeviceCalendar find calendar 7.
        val chooser = shadowOf(base).nextStartedActivityForResult
        shadowOf(base).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT))
        val permissions = shadowOf(base).lastRequestedPermission
        shadowOf(Host.app).grantPermissions(*permissions.requestedPermissions)
        // IntArray(2) holds two zeros, and zero is PackageManager.PERMISSION_GRANTED, so both
        // requested permissions are reported as granted.
        base.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, IntArray(2))
        // single() throws unless exactly one event was written; that event starts at the picked
        // time, to the millisecond.
        assertEquals(time.timeInMillis, events.single().getAsLong(CalendarContract.Events.DTSTART))
        // The expected location is the geocoded address line without its country.
        assertEquals("2 Place du Capitole, 31000 Toulouse", events.single().getAsString(CalendarContract.Events.EVENT_LOCATION))
        val trips = comingTrips(base)
        assertTrue(trips.toString(), trips.any { it.endsWith(" à 10:30") } && "acceptée" in trips
            && "Aéroport Toulouse-Blagnac, 31700 Blagnac" in trips)
    }

    @Test
    fun pastTimeRefusedAndCalendarNoNeverAsksAgain() {
        val base = Host.loggedIn("later-past@example.org")
        // Asks for one hour before the current hour, at minute 0, held at 0 so the hour stays
        // valid: at 14:20 this asks for 13:00 today.
        bookLater(base, at(0, maxOf(Calendar.getInstance()[Calendar.HOUR_OF_DAY] - 1, 0), 0))
        // A time gone by: refused, nothing booked, nothing asked
        val error = shown(R.id.message)!!
        assertEquals(Host.app.getString(R.string.error_departure_date), error.findViewById<TextView>(R.id.message).text.toString())
        assertNull(shown(R.id.order_end_message))
        error.findViewById<View>(R.id.button_ok).performClick()
        // Next Wednesday at 10:30 then at 22:30: each trip is priced for its own time, the day rate then the night one
        val wednesday = (Calendar.WEDNESDAY - Calendar.getInstance()[Calendar.DAY_OF_WEEK] + 6) % 7 + 1
        val day = bookLater(base, at(wednesday, 10, 30))
        // Answers no to the calendar; the next booking passes null, which asserts that the
        // question is not asked a second time.
        created(R.id.button_cancel)
        val night = bookLater(base, at(wednesday, 22, 30))
        created(null)
        assertNotEquals(day, night)
        // Neither booking reached the calendar after the refusal.
        assertTrue(events.isEmpty())
        assertEquals(2, comingTrips(base).count { it == "2 Place du Capitole, 31000 Toulouse" })
    }

    @Test
    fun duplicateWarnedThenSentAnyway() {
        val base = Host.loggedIn("later-twice@example.org")
        // Yes to the calendar earlier, with the device's account: the bookings go in without a question
        Host.preferences.edit().putInt("calendar_publish", 1).putString("accountName", ACCOUNT).commit()
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val time = at(1, 11, 0)
        bookLater(base, time)
        created(null)
        bookLater(base, time)
        // Booking the same time again brings no booking-created dialog; the app starts
        // DuplicateTripDialog for result instead.
        assertNull(shown(R.id.order_end_message))
        val started = shadowOf(base).nextStartedActivityForResult
        // Host.launch builds the warning from the very intent the app started, so it shows the
        // booking it was given.
        val warning = Host.launch(DuplicateTripDialog::class.java, started.intent)
        assertTrue(warning.findViewById<TextView>(R.id.detail_reference).text.startsWith("TLS"))
        assertTrue(warning.findViewById<TextView>(R.id.detail_date).text.endsWith(" 11:00"))
        warning.findViewById<View>(R.id.button_send).performClick()
        assertTrue(warning.isFinishing)
        // The warning's own result code and intent are handed back to base, as the system would do
        // when the warning finishes.
        shadowOf(base).receiveResult(started.intent, shadowOf(warning).resultCode, shadowOf(warning).resultIntent)
        Host.idle(4000)
        created(null)
        // There is one event per booking, the duplicate included.
        assertEquals(2, events.size)
        assertEquals(2, comingTrips(base).count { it == "2 Place du Capitole, 31000 Toulouse" })
    }
}
