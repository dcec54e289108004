/*
 * Tests the trips screens of a logged-in user against bookings made directly on StandIn.server
 * over HTTP, as if from another device. book(), card(), trips() and call() build and send those
 * requests with Basic credentials. The tests drive the coming and past trip lists, whose first row
 * opens through expand(). Each test then checks the app's effect on the server by reading the
 * trips back: the cancelled booking's status, the edited message, or the rating. Before each test
 * the Device geocoder shadow is given one address that has a street number.
 */
package fr.calnofen.allexi.main

import android.content.DialogInterface
import android.location.Address
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Device
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.main.tripFragment.TripComingFragment
import fr.calnofen.allexi.main.tripFragment.TripDoneFragment
import fr.calnofen.allexi.main.tripFragment.TripFragment
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Only the geocoder is shadowed here, so every location-to-address lookup the app makes goes to
 * Device.Geocoder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.Geocoder::class])
class TripsJobTest {

    @Before
    fun server() {
        StandIn.server
        // The device's geocoder: the address at the Capitole
        Device.Geocoder.addresses = listOf(Address(Locale.FRANCE).apply {
            subThoroughfare = "1"; thoroughfare = "Place du Capitole"; locality = "Toulouse"; postalCode = "31000"
            countryName = "France"
        })
    }

    @Test
    fun listAndCancelAComingTrip() {
        val email = "trips-coming@example.org"
        val base = Host.loggedIn(email)
        // later = true books for the next day, so the trip is listed among the coming trips.
        val id = book(email, later = true)
        base.findViewById<View>(R.id.trip).performClick()
        Host.idle()
        // The device turned: the trips open again in the new screen
        Host.rotate().findViewById<View>(R.id.trip).performClick()
        Host.idle()
        // The list is read from TripComingFragment.instance after the rotation, so it belongs to
        // the new screen.
        val list = TripComingFragment.instance.requireView().findViewById<RecyclerView>(R.id.coming_trip_recyclerview)
        assertEquals(1, list.adapter!!.itemCount)
        val row = expand(list)
        // The cancel is sent only when the confirmation dialog's positive button is tapped.
        row.findViewById<View>(R.id.cancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, TripComingFragment.instance.requireView().findViewById<View>(R.id.no_trip_layout).visibility)
        // The cancelled booking is found among the old trips by the id that book() returned;
        // first() throws if it is not there.
        assertEquals(11, trips(email, "old").first { it.getInt("id") == id }.getInt("bookingStatus"))
    }

    @Test
    fun comingTripsPagedRefreshedAndEdited() {
        val email = "trips-pages@example.org"
        // The twelve bookings are made in the block passed to Host.loggedIn, before the trip list
        // is opened.
        val base = Host.loggedIn(email) { repeat(12) { book(email, later = true) } }
        base.findViewById<View>(R.id.trip).performClick()
        Host.idle()
        // Ten a page, the next one asked at the end of the list; a pull to refresh starts again
        val list = TripComingFragment.instance.requireView().findViewById<RecyclerView>(R.id.coming_trip_recyclerview)
        // Twelve bookings give a first page of 10; scrolling to index 9, the last row, asks for
        // the next page and brings the count to 12.
        assertEquals(10, list.adapter!!.itemCount)
        list.scrollToPosition(9)
        Host.idle()
        assertEquals(12, list.adapter!!.itemCount)
        // All twelve items have view type 1 once both pages are in.
        assertTrue((0 until 12).all { list.adapter!!.getItemViewType(it) == 1 })
        list.scrollToPosition(0)
        // Refreshing loads the first page again, so the count drops back to 10.
        TripComingFragment.instance.onRefresh()
        Host.idle()
        assertEquals(10, list.adapter!!.itemCount)

        // Edit: the order screen with the trip's places, saved with a PUT
        val id = TripComingFragment.instance.getItem(0)!!.id
        expand(list).findViewById<View>(R.id.update).performClick()
        Host.idle()
        val command = CommandFragment.getInstance()
        assertTrue(command.isVisible)
        // The start and end latitudes are those that book() sent, within 1e-6.
        assertEquals(43.6045, command.mSearchbar!!.startPlace!!.latitude, 1e-6)
        assertEquals(43.6111, command.mSearchbar!!.endPlace!!.latitude, 1e-6)
        command.requireView().findViewById<EditText>(R.id.comment).setText("Portail bleu")
        // Tapping order saves the edit, and the 3000 idle lets the request finish before the
        // server is read.
        command.requireView().findViewById<View>(R.id.order_layout).performClick()
        Host.idle(3000)
        assertEquals("Portail bleu", trips(email, "new").first { it.getInt("id") == id }.getString("message"))
    }

    @Test
    fun followAComingTrip() {
        val email = "trips-follow@example.org"
        var id = 0
        // later = false books for now; id is set inside the block so the assertion below can
        // compare it.
        val base = Host.loggedIn(email) { id = book(email, later = false); trips(email, "new") }
        base.findViewById<View>(R.id.trip).performClick()
        Host.idle()
        val row = expand(TripComingFragment.instance.requireView().findViewById(R.id.coming_trip_recyclerview))
        row.findViewById<View>(R.id.follow).performClick()
        Host.idle()
        assertTrue(CommandFragment.getInstance().isVisible)
        // Following the trip stores its id, as a string, under current_trip in preferences.
        assertEquals("$id", Host.preferences.getString("current_trip", ""))
    }

    @Test
    fun pastTripDetailsRatingOrderAgainAndReceipt() {
        val email = "trips-past@example.org"
        val base = Host.loggedIn(email) {
            // The trip is booked with a card registered by card(), then the processor's preauth
            // path for H followed by the booking id is called.
            val id = book(email, later = false, card = card(email))
            call("processor/preauth/H$id", null, form())
            repeat(6) { trips(email, "new") }
            // From here on the processor lambda returns false, where card() had set one that
            // returns true.
            StandIn.server.setCardProcessor { _, _, _ -> false }
        }
        base.findViewById<View>(R.id.trip).performClick()
        Host.idle()
        // Tab 1 of the trips screen holds the past trips.
        TripFragment.getInstance().requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        Host.idle()
        val list = TripDoneFragment.instance.requireView().findViewById<RecyclerView>(R.id.coming_trip_recyclerview)
        var row = expand(list)

        // The status timeline
        row.findViewById<View>(R.id.details).performClick()
        val details = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.state_10_layout).visibility)
        assertTrue(details.findViewById<TextView>(R.id.state_1_date).text.isNotBlank())
        details.dismiss()

        // Rating: none without a star, then 4 stars and a comment; a rated trip can't be rated again
        row.findViewById<View>(R.id.note).performClick()
        var rating = ShadowDialog.getLatestDialog()
        Host.idle(300)
        // With no star set, sending shows the error toast and leaves the dialog open.
        rating.findViewById<View>(R.id.button_action).performClick()
        assertEquals(base.getString(R.string.error_rating), ShadowToast.getTextOfLatestToast())
        rating.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        rating.findViewById<EditText>(R.id.comment).setText("Chauffeur aimable")
        rating.findViewById<View>(R.id.button_action).performClick()
        Host.idle()
        assertEquals(base.getString(R.string.thanks_rate), ShadowToast.getTextOfLatestToast())
        assertFalse(rating.isShowing)
        // single() fails unless the account has exactly one old trip, the one booked during login.
        val trip = trips(email, "old").single()
        assertEquals(4.0, trip.getDouble("rating"), 0.0)
        assertEquals("Chauffeur aimable", trip.getString("ratingComment"))
        // After a refresh the row is expanded again and its rating dialog opens with the send
        // button disabled.
        TripDoneFragment.instance.onRefresh()
        Host.idle()
        row = expand(list)
        row.findViewById<View>(R.id.note).performClick()
        rating = ShadowDialog.getLatestDialog()
        Host.idle(300)
        assertFalse(rating.findViewById<View>(R.id.button_action).isEnabled)
        rating.dismiss()

        // The receipt, written in the external cache and opened through the FileProvider
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // External storage is marked mounted first, so the receipt can be written to the external
        // cache directory.
        row.findViewById<View>(R.id.receipt).performClick()
        Host.idle()
        val view = shadowOf(base).nextStartedActivity
        assertEquals("application/pdf", view.type)
        // The URI's authority is the receipt FileProvider's, and its last path segment is the file
        // name inside externalCacheDir.
        assertEquals("com.welremex.tessa.taxi_toulouse.receipt", view.data!!.authority)
        val file = File(base.externalCacheDir, view.data!!.lastPathSegment!!)
        // A PDF file starts with the four characters %PDF.
        assertEquals("%PDF", file.readText().take(4))
        // The provider's single row reports a SIZE equal to the file's length on disk.
        base.contentResolver.query(view.data!!, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(file.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }

        // Order again, now: the order screen with the trip's places
        row.findViewById<View>(R.id.replay).performClick()
        // In the replay dialog, order now puts the panel in phase 1 with the trip's places set as
        // start and end.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_order_now).performClick()
        Host.idle()
        val command = CommandFragment.getInstance()
        assertTrue(command.isVisible)
        assertEquals(1, CommandFragment.PANEL_CURRENT_PHASE)
        assertEquals(43.6045, command.mSearchbar!!.startPlace!!.latitude, 1e-6)
        assertEquals(43.6111, command.mSearchbar!!.endPlace!!.latitude, 1e-6)
    }

    // -------------------------------------------------------------------------------------------

    /** Opens the first row's details, as the user taps it, and gives the row that shows them. */
    private fun expand(list: RecyclerView): View {
        // Taps the cover of row 0, idles 500, then looks the view holder up again so that the row
        // returned is the one bound now; the assertion fails if its detail layout stayed hidden.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layout_trip_cover).performClick()
        Host.idle(500)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.layout_trip_detail).visibility)
        return row
    }

    /** A card registered through the processor and confirmed by 3-D Secure, the processor paying. */
    private fun card(email: String): String {
        // The processor lambda returns true while the card is set up.
        StandIn.server.setCardProcessor { _, _, _ -> true }
        // Registration on payment-users returns the id, access key and registration data that the
        // next steps send on.
        val registration = JSONObject(call("api/payment-users", email, json(JSONObject().put("type", "VISA")
            .put("alias", "Perso").put("birthDate", "1990-05-04").put("nationality", "FR").put("country", "FR"))))
        val id = registration.getString("id")
        // The processor's answer, a data string, is sent back to the confirm endpoint as
        // registrationData.
        val data = call("processor/cardregistration/$id", null, form("accessKeyRef" to registration.getString("accessKey"),
            "data" to registration.getString("registrationData"), "cardNumber" to "4111111111111111",
            "cardExpirationDate" to "1230", "cardCvx" to "123"))
        call("api/card/$id/confirm", email, form("registrationData" to data))
        // The 3ds step on the processor is posted with an empty form, then the registration id is
        // returned for book() to use as the card.
        call("processor/3ds/$id", null, form())
        return id
    }

    // -------------------------------------------------------------------------------------------

    private val client = OkHttpClient.Builder().followRedirects(false).build()

    /**
     * The client never follows redirects, so each call returns the server's first answer.
     * Credentials with the password secret are added only when email is given, and the request is
     * a POST only when body is given, otherwise a GET. use() reads the whole body as a string and
     * closes the response; !! fails on a response without a body.
     */
    private fun call(path: String, email: String?, body: RequestBody? = null): String {
        val request = Request.Builder().url(StandIn.server.url() + "/" + path)
            .apply { if (email != null) header("Authorization", Credentials.basic(email, "secret")) }
            .apply { if (body != null) post(body) }.build()
        return client.newCall(request).execute().use { it.body!!.string() }
    }

    /**
     * Sends the object as a JSON string with the application/json media type.
     */
    private fun json(o: JSONObject) = o.toString().toRequestBody("application/json".toMediaType())

    /**
     * Adds the pairs in order; with no pairs it is an empty form, which still makes call() post.
     */
    private fun form(vararg fields: Pair<String, String>) =
        FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()

    /** A booking made from another device: for tomorrow, or now; paid by [card] when given. */
    private fun book(email: String, later: Boolean, card: String? = null): Int {
        // Tomorrow at the current Paris wall-clock time, formatted yyyy-MM-dd HH:mm:ss; it is sent
        // only when later is true.
        val date = LocalDateTime.now(ZoneId.of("Europe/Paris")).plusDays(1)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // JSONObject.put with a null value removes the key, so a booking for now has no date and
        // an unpaid one has no card key.
        val request = JSONObject().put("firstname", "Léa").put("lastname", "Martin").put("mobile", "612345678")
            .put("email", email).put("date", if (later) date else null).put("card", card)
            .put("address", JSONObject().put("number", "1").put("street", "Place du Capitole").put("zipCode", "31000")
                .put("city", "Toulouse").put("latitude", 43.6045).put("longitude", 1.4440))
            .put("destination", "Gare Matabiau, Toulouse").put("destinationLatitude", 43.6111).put("destinationLongitude", 1.4536)
            .put("specifs", JSONArray(listOf(22, 5, if (card != null) 94 else 24)))
        // A card booking goes to bookings-cb and any other to bookings; both answers carry the new
        // id under booking.id.
        val answer = JSONObject(call(if (card != null) "api/bookings-cb" else "api/bookings", email, json(request)))
        return answer.getJSONObject("booking").getInt("id")
    }

    /**
     * type is new or old; the bookings array is turned into a list of objects in the order the
     * server sent them.
     */
    private fun trips(email: String, type: String): List<JSONObject> {
        val list = JSONObject(call("api/trips?type=$type", email)).getJSONArray("bookings")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }
}
