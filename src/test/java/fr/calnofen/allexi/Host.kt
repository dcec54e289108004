package fr.calnofen.allexi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import fr.calnofen.allexi.components.TripChange
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.threads.CheckCommingTripsStateThread
import fr.calnofen.allexi.threads.RadarThread
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** What the host (a device and its user) does around the app in the job tests. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    val preferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * The app as a device starts it, in a new process: the polling threads of the apps of earlier
     * tests are stopped, and the singletons that keep the first app (TripChange, AlertHelper, the local
     * store's SqlDatabase, and CommandFragment and the single fragments of the search and the drawer,
     * still added to the last BaseActivity) dropped, with the FileProvider's folders of the last app.
     */
    fun newProcess() {
        Thread.getAllStackTraces().keys.filter { it is CheckCommingTripsStateThread || it is RadarThread }.forEach {
            ((it as? CheckCommingTripsStateThread)?.fromThreadCommands ?: (it as RadarThread).fromThreadCommands)
                .add(Command(CommandType.CtShutdown, null))
            it.join(5000)
        }
        mapOf(TripChange::class.java to "instance", AlertHelper::class.java to "instance", CommandFragment::class.java to "mFragment",
            SqlDatabase::class.java to "sInstance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        (listOf("Search", "SearchAirport", "SearchTrain", "SearchFavorites", "SearchContact").map { "search.${it}Fragment" to "instance" } +
            listOf("tripFragment.Trip", "tripFragment.TripComing", "tripFragment.TripDone", "Settings").map { "${it}Fragment" to "mFragment" })
            .forEach { (name, field) -> Class.forName("fr.calnofen.allexi.main.$name").getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }

    /** Runs the main thread for [millis] of clock time, while the server answers on other threads. */
    fun idle(millis: Long = 1500) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Starts an activity as Android would, and lets its delayed steps run. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    private var last: ActivityController<BaseActivity>? = null

    /**
     * BaseActivity from the manifest, in a new process as on a device: an earlier start of the same
     * test finishes what it queued and is closed first.
     */
    fun start(): BaseActivity {
        last?.takeIf { it.get().application === app }?.run { idle(); pause().stop().destroy() }
        newProcess()
        return Robolectric.buildActivity(BaseActivity::class.java).setup().also { last = it }.get().also { idle() }
    }

    /** The device turned: the last BaseActivity made again, as Android does. */
    fun rotate(): BaseActivity = last!!.recreate().get().also { idle(3000) }

    /** Runs the main thread until [activity] shows [text] (a view or a snackbar), at most [millis]. */
    fun shows(activity: Activity, text: String, millis: Long = 5000): Boolean {
        repeat((millis / 100).toInt()) { if (texts(activity.window.decorView).any { text in it }) return true; idle(100) }
        return false
    }

    /** The texts that [view] and the views in it show. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Opens the activity that [from] started last. */
    fun follow(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        return launch(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }

    /** The onboarding done: terms and privacy policy accepted, permissions granted, tutorial seen. */
    fun onboarded() {
        preferences.edit().putBoolean("start_cgu_accepted", true).putBoolean("start_privacy_policy_accepted", true)
            .putBoolean("start_ignore_tuto", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** An account made earlier (signed up and confirmed by SMS) on the stand-in server. */
    fun account(email: String, password: String = "secret", mobile: String = "6" + (10000000..99999999).random()): String {
        val id = post("signup", "firstname" to "Léa", "lastname" to "Martin", "mobile" to mobile, "country" to "+33", "email" to email)
            .getInt("id")
        post("signup/confirm", "userId" to "$id", "password" to password, "code" to StandIn.server.smsCode("+33$mobile"))
        return email
    }

    /**
     * Logged in earlier on this device (signed up here unless [signedUp]): the app logs in by itself at
     * its start. A [cardUser] has begun a first card earlier, which made them a card-payment user born on
     * 17 May 1990. [before] runs before that start.
     */
    fun loggedIn(email: String, cardUser: Boolean = false, signedUp: Boolean = false, before: () -> Unit = {}): BaseActivity {
        if (!signedUp) account(email)
        if (cardUser) OkHttpClient().newCall(Request.Builder().url(StandIn.server.url() + "/api/payment-users")
            .header("Authorization", Credentials.basic(email, "secret"))
            .post("""{"type":"VISA","alias":"Ma carte","birthDate":"1990-05-17","nationality":"FR","country":"FR"}"""
                .toRequestBody("application/json".toMediaType())).build()).execute().close()
        before()
        onboarded()
        preferences.edit().putBoolean("login", true).putString("sso_type", "0").putString("reqEmail", email)
            .putString("password", "secret").commit()
        return start().also { idle(3000) }
    }

    /** The device's position, as its GPS gives it. */
    fun position(lat: Double, lng: Double) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    private fun post(path: String, vararg fields: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url(StandIn.server.url() + "/api/" + path).post(body).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }
}
