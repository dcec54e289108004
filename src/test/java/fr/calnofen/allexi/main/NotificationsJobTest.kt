/*
 * Robolectric tests of what reaches the user outside the screens: trip status notifications while
 * the app is in the background, and information pushes shown as a dialog. A booking is made
 * directly on the server with OkHttp. posted then checks the NotificationManager shadow in a loop,
 * calling Host.idle and sleeping between checks, until a notification with the wanted title
 * appears. Host.newProcess() runs both before and after each test.
 */
package fr.calnofen.allexi.main

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.network.PushMessagingService
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationsJobTest {

    @Before
    fun newProcess() = Host.newProcess()

    @After
    fun end() = Host.newProcess()

    /**
     * This is a getter, so the shadow is fetched again at each read.
     */
    private val notifications get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))

    /** The notification titled [title], waited for while the polling thread polls (the server moves the trip on at each poll). */
    private fun posted(title: String): Notification {
        // Runs at most 200 rounds of a 100 ms idle plus an 80 ms real sleep, about 36 s in all.
        // The return inside let leaves posted itself, since repeat is inline.
        repeat(200) {
            notifications.allNotifications.find { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }
                ?.let { return it }
            Host.idle(100)
            // The real sleep gives time to threads other than the main one.
            Thread.sleep(80)
        }
        error("Pas de notification « $title »")
    }

    /** A taxi booked for now, to the station, on the server. */
    private fun book(email: String): Int {
        val booking = JSONObject().put("email", email).put("firstname", "Léa").put("lastname", "Martin").put("mobile", "612345678")
            .put("address", JSONObject().put("latitude", 43.6045).put("longitude", 1.444))
            .put("destination", "Gare Matabiau").put("destinationLatitude", 43.6114).put("destinationLongitude", 1.4536)
        val request = Request.Builder().url(StandIn.server.url() + "/api/bookings").header("Authorization", Credentials.basic(email, "secret"))
            .post(booking.toString().toRequestBody("application/json".toMediaType())).build()
        // use closes the response once the booking id has been read from booking.id in the JSON
        // answer.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getJSONObject("booking").getInt("id") }
    }

    @Test
    fun statusChangesOfABookedTripAreNotifiedInTheBackground() {
        val email = "notifications@example.org"
        val base = Host.loggedIn(email)
        // The channel ids are sorted, so the order in which the channels were created does not
        // matter.
        assertEquals(listOf("current_trip", "main_app", "other_trip"), notifications.notificationChannels.map { (it as NotificationChannel).id }.sorted())
        // The push token the Messaging stand-in hands out went to the server after login
        assertEquals(FirebaseMessaging.getInstance().token.result, StandIn.server.mobileToken(email))

        val id = book(email)
        // Pause, then stop, in that order, put base in the background before any status arrives.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(base)
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(base)

        // Searching is only recorded; the taxi assigned is notified as another trip than the followed one
        val assigned = posted(Host.app.getString(R.string.state_5_notif))
        assertEquals("other_trip", assigned.channelId)
        assertEquals("Autre course TLS$id vers Gare Matabiau", assigned.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Approaching (6), the trip becomes the followed one: its next status comes on current_trip
        val near = posted(Host.app.getString(R.string.state_7_notif))
        // The followed trip's id is stored as a string in the current_trip preference.
        assertEquals("$id", Host.preferences.getString("current_trip", ""))
        assertEquals("current_trip", near.channelId)
        assertEquals("Course TLS$id vers Gare Matabiau", near.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Sending the content intent starts BaseActivity, which is read as the next activity
        // started on the application.
        near.contentIntent.send()
        assertEquals(BaseActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun anInformationMessageIsShown() {
        Host.onboarded()
        Host.start()
        val push = Robolectric.buildService(PushMessagingService::class.java).create().get()
        // Without a text, nothing is shown
        push.onMessageReceived(RemoteMessage(bundleOf("title" to "Information")))
        Host.idle(300)
        // A push with no body leaves no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
        push.onMessageReceived(RemoteMessage(bundleOf("title" to "Information", "body" to "Le service est perturbé ce soir.")))
        Host.idle(300)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Information", dialog.findViewById<TextView>(R.id.title)!!.text.toString())
        assertEquals("Le service est perturbé ce soir.", dialog.findViewById<TextView>(R.id.message)!!.text.toString())
    }
}
