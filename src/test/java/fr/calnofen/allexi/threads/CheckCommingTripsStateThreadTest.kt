package fr.calnofen.allexi.threads

import android.app.NotificationManager
import android.content.Context
import androidx.preference.PreferenceManager
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.command.Command
import fr.calnofen.allexi.command.CommandType
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckCommingTripsStateThreadTest {

    private val app = RuntimeEnvironment.getApplication()
    private val http = OkHttpClient()

    private fun call(path: String, body: RequestBody, auth: String? = null): JSONObject {
        val request = Request.Builder().url(StandIn.server.url() + "/api/" + path).post(body)
        if (auth != null) request.header("Authorization", auth)
        return http.newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    @Before
    fun newProcess() = Host.newProcess()

    @Test
    fun statusChangeOfAComingTripIsNotified() {
        // A confirmed account, logged in on the app, with a taxi ordered now
        val id = call("signup", FormBody.Builder().add("firstname", "Léa").add("lastname", "Martin").add("mobile", "612345678")
            .add("country", "+33").add("email", "trips@example.org").build()).getInt("id")
        call("signup/confirm", FormBody.Builder().add("userId", id.toString()).add("password", "secret")
            .add("code", StandIn.server.smsCode("+33612345678")).build())
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("login", true).putString("sso_type", "0")
            .putString("email", "trips@example.org").putString("password", "secret").commit()
        val booking = JSONObject().put("email", "trips@example.org").put("firstname", "Léa").put("lastname", "Martin")
            .put("mobile", "612345678").put("address", JSONObject().put("latitude", 43.6045).put("longitude", 1.444))
        call("bookings", booking.toString().toRequestBody("application/json".toMediaType()), Credentials.basic("trips@example.org", "secret"))

        // First poll: the trip is seen searching; the next one sees the taxi assigned
        val thread = CheckCommingTripsStateThread()
        thread.start()
        thread.addCommand()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        for (i in 0 until 100) {
            if (notifications.allNotifications.isNotEmpty()) break
            Thread.sleep(50)
        }
        thread.fromThreadCommands.add(Command(CommandType.CtShutdown, null))
        thread.join(5000)

        assertEquals(app.getString(R.string.state_5_notif),
            notifications.allNotifications.single().extras.getCharSequence("android.title").toString())
        assertEquals("other_trip", notifications.allNotifications.single().channelId)
    }
}
