package fr.calnofen.allexi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import fr.calnofen.allexi.main.BaseActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the host (a device and its user) does around the app in the job tests. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    val preferences get() = PreferenceManager.getDefaultSharedPreferences(app)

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

    fun start(): BaseActivity = launch(BaseActivity::class.java)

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
            Manifest.permission.POST_NOTIFICATIONS)
    }

    /** An account made earlier (signed up and confirmed by SMS) on the stand-in server. */
    fun account(email: String, password: String = "secret", mobile: String = "6" + (10000000..99999999).random()): String {
        val id = post("signup", "firstname" to "Léa", "lastname" to "Martin", "mobile" to mobile, "country" to "+33", "email" to email)
            .getInt("id")
        post("signup/confirm", "userId" to "$id", "password" to password, "code" to StandIn.server.smsCode("+33$mobile"))
        return email
    }

    /** Logged in earlier on this device (signed up here unless [signedUp]): the app logs in by itself at its start. */
    fun loggedIn(email: String, signedUp: Boolean = false): BaseActivity {
        if (!signedUp) account(email)
        onboarded()
        preferences.edit().putBoolean("login", true).putString("sso_type", "0").putString("reqEmail", email)
            .putString("password", "secret").commit()
        return start().also { idle(3000) }
    }

    private fun post(path: String, vararg fields: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url(StandIn.server.url() + "/api/" + path).post(body).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }
}
