package fr.calnofen.allexi.components

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentValues
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceManager
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.CalendarModel
import fr.calnofen.allexi.utils.PermissionsUtils
import fr.calnofen.allexi.utils.Utils
import java.util.TimeZone

/**
 * Écrit les réservations dans l'agenda de l'appareil (fournisseur Calendar). addEvent garde la
 * course jusqu'à send, qui l'écrit dans un agenda du compte choisi (préférence accountName). Sans
 * compte, chooseAccount ouvre le choix du compte, dont BaseActivity reçoit le résultat (1002).
 */
class CalendarHelper private constructor(private val activity: Activity) {

    private val events = ArrayList<CalendarModel>()
    private var accountName: String? = null

    fun addEvent(calendarModel: CalendarModel) {
        events.add(calendarModel)
    }

    fun selectCalendarAccount(account: String) {
        accountName = account
    }

    fun chooseAccount() {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(
            AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null),
            REQUEST_ACCOUNT_PICKER
        )
    }

    fun send() {
        if (events.isEmpty()) return
        val account = accountName
            ?: PreferenceManager.getDefaultSharedPreferences(activity).getString("accountName", null)
        if (account == null) {
            chooseAccount()
            return
        }
        if (!PermissionsUtils.hasPermissions(activity, PERMISSIONS)) {
            requestPermissions()
            return
        }
        val calendarId = getCalendarId(account)
        if (calendarId == null) {
            // Ce compte n'a pas d'agenda modifiable sur l'appareil : un autre compte est demandé
            Utils.logw(TAG, "Aucun agenda pour le compte $account")
            chooseAccount()
            return
        }
        for (event in events) {
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.DTSTART, event.time)
                put(CalendarContract.Events.DTEND, event.time + DURATION)
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                put(CalendarContract.Events.TITLE, activity.getString(R.string.calendar_event_title))
                put(CalendarContract.Events.EVENT_LOCATION, event.from)
                put(CalendarContract.Events.DESCRIPTION, activity.getString(R.string.calendar_event_desc,
                    event.from ?: "", event.to ?: activity.getString(R.string.no_destination)))
            }
            activity.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        }
        events.clear()
    }

    /** Premier agenda où le compte peut écrire, null s'il n'y en a pas */
    private fun getCalendarId(account: String): Long? {
        activity.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.ACCOUNT_NAME} = ? AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(account, CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null
        )?.use { cursor -> if (cursor.moveToFirst()) return cursor.getLong(0) }
        return null
    }

    /** Demande l'accès à l'agenda, puis renvoie les courses gardées s'il est accordé */
    private fun requestPermissions() {
        val registry = (activity as? ComponentActivity)?.activityResultRegistry ?: return
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = registry.register(TAG, ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            if (result.isNotEmpty() && result.values.all { it }) send()
        }
        launcher.launch(PERMISSIONS)
    }

    companion object {
        private const val TAG = "CalendarHelper"
        private const val REQUEST_ACCOUNT_PICKER = 1002
        /** Durée de l'évènement : 30 minutes à partir de l'heure de prise en charge */
        private const val DURATION = 30 * 60 * 1000L
        private val PERMISSIONS = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        private var instance: CalendarHelper? = null

        /** Le même helper, et ses courses en attente, tant que l'écran ne change pas */
        fun getInstance(activity: Activity): CalendarHelper {
            if (instance?.activity !== activity) instance = CalendarHelper(activity)
            return instance!!
        }
    }
}
