/*
 * Robolectric tests of ordering a taxi now, driven through BaseActivity's views and
 * CommandFragment's private fields. device() places the phone and the geocoder on Place du
 * Capitole, and position() can move both later, as the radar test does. Server-side progress of a
 * trip is pulled with until, which wakes the app's coming-trips thread with addCommand and waits
 * between checks. taxi() and field read the fragment's taxi markers by reflection, and popupItem
 * finds AppCompat's popup menu in the window list.
 */
package fr.calnofen.allexi.main

import android.app.Activity
import android.location.Address
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Device
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.main.SearchJobTest.Companion.pick
import fr.calnofen.allexi.main.SearchJobTest.Companion.tab
import fr.calnofen.allexi.main.search.SearchFavoritesFragment
import fr.calnofen.allexi.main.search.SearchTrainFragment
import fr.calnofen.allexi.model.CurrentTripModel
import fr.calnofen.allexi.model.EstimatePriceRequest
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.utils.MapUtils
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.Locale
import kotlin.math.abs

/** Ordering a taxi now: pickup, destination, price, vehicle and options, order, taxi found and followed, end, rating; cancel; radar. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.Geocoder::class])
class OrderJobTest {

    /**
     * Every pickup distance and heading in these tests is measured to this point.
     */
    private val capitole = LatLng(43.6045, 1.4440)

    @Before
    fun device() {
        // Read only for what its getter does on access.
        StandIn.server
        position(capitole, "2", "Place du Capitole", "31000", "Toulouse")
    }

    @Test
    fun orderNowFollowTheTaxiAndRateTheTrip() {
        val base = Host.loggedIn("order.now@example.org")
        // Pickup: the map on the device's position, the address under the crosshair from the geocoder
        assertEquals("2 Place du Capitole, 31000 Toulouse", base.text(R.id.depart))
        trainStation(base)
        assertEquals("Gare de Toulouse-Matabiau, 64 Boulevard Pierre Sémard, 31500 Toulouse", base.text(R.id.arrivee))
        base.click(R.id.button_commander_now)
        Host.idle(3000)
        // The price must be a range in euros with a comma for decimals, such as "12,50€ - 15€";
        // the assertion message shows the actual text on failure.
        assertTrue(base.text(R.id.price), base.text(R.id.price).matches(Regex("\\d+(,\\d+)?€ - \\d+(,\\d+)?€")))
        assertTrue(base.findViewById<View>(R.id.price).isShown)
        // The estimate is asked with the subscriber code stored at login
        assertEquals(Host.preferences.getString("subscriber_code", "-"),
            EstimatePriceRequest(0.0, 0.0, null, 0.0, 0.0, null, null).toJsonRequest().optString("subscriberCode"))
        // Vehicle, passengers and an option
        base.click(R.id.car_type_break)
        // The check mark sits inside the chosen vehicle's own view.
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.car_type_break).findViewById<View>(R.id.car_type_check).visibility)
        base.click(R.id.passengers)
        // Picks position 1 of the passengers menu; the recap checked once a taxi is found reads 4
        // passagers.
        popupItem(1)
        val options = base.findViewById<RecyclerView>(R.id.recycler_constraints)
        (options.findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup).getChildAt(0).performClick()

        base.click(R.id.order_layout)
        Host.idle(3000)
        assertEquals(base.getString(R.string.getting_a_taxi), base.text(R.id.libelle))
        // The server gives a taxi as the app polls; it comes toward the pickup, turned to where it goes
        until { base.text(R.id.libelle_found) == base.getString(R.string.state_5_str) }
        assertEquals("4 passagers", base.text(R.id.text_passengers_recap))
        until { taxi() != null }
        // The first distance to Capitole is kept, and the taxi counts as approaching once a later
        // position is nearer.
        val first = distance(taxi()!!.position)
        until { distance(taxi()!!.position) < first }
        Host.idle(2500)
        val heading = MapUtils.getBearing(taxi()!!.position, capitole)
        // The marker's rotation must be within 1 degree of the bearing from the taxi to Capitole.
        assertTrue("${taxi()!!.rotation} for $heading", abs(taxi()!!.rotation - heading) < 1)
        // The end of the trip, then its rating
        until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.order_end_message) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_action).performClick()
        // Taken after OK on the end message, so the latest dialog is now the rating one.
        val rating = ShadowDialog.getLatestDialog()
        Host.idle(500)
        rating.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        rating.findViewById<View>(R.id.button_action).performClick()
        Host.idle(2000)
        assertEquals(base.getString(R.string.thanks_rate), ShadowToast.getTextOfLatestToast())
        // Once the rating is sent, the order button is back to its first label.
        assertEquals(base.getString(R.string.button_action1), base.text(R.id.text_commander_now))
    }

    @Test
    fun aRefusedOrderThenACancelWhileSearching() {
        val email = "order.cancel@example.org"
        Host.loggedIn(email)
        // A favourite saved from another device, which the app fetches at its next start
        favourite(email, "Tour Eiffel", 48.8584, 2.2945)
        // A second start, followed by an idle, so the app fetches the favourite posted just
        // before.
        val base = Host.start().also { Host.idle(3000) }
        // A destination out of the allowed areas: the server refuses the order
        tab(base, R.id.arrivee, 3)
        pick(SearchFavoritesFragment.getInstance(), 0)
        base.click(R.id.button_commander_now)
        Host.idle(3000)
        base.click(R.id.order_layout)
        Host.idle(3000)
        // The refusal shows in the latest dialog, and the order-now button stays visible for
        // another try.
        assertTrue(dialogTexts().contains(base.getString(R.string.destination_error)))
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.button_commander_now).visibility)
        // A taxi ordered, then cancelled while the app looks for it
        trainStation(base)
        base.click(R.id.button_commander_now)
        Host.idle(3000)
        base.click(R.id.order_layout)
        Host.idle(3000)
        assertEquals(base.getString(R.string.getting_a_taxi), base.text(R.id.libelle))
        base.click(R.id.bottomsheet_taxi_cancel)
        // Clicks OK on the confirmation dialog that the cancel button opens.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_action).performClick()
        Host.idle(2000)
        assertEquals(base.getString(R.string.trip_successfuly_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.bottom_sheet_actions).visibility)
        assertEquals(View.GONE, base.findViewById<View>(R.id.bottom_sheet_taxi).visibility)
    }

    @Test
    fun radarShowsTheTaxisAroundOrTheNoCoverageSheet() {
        val base = Host.loggedIn("order.radar@example.org")
        Host.idle(2000)
        // This is the fragment's own list, read by reflection; every taxi in it already has a
        // marker.
        val taxis = CommandFragment.getInstance().field<List<Taxi>>("mTaxis")
        assertTrue(taxis.isNotEmpty() && taxis.all { it.marker != null })
        // A taxi's move whose last frame comes late, as on a device, ends on its new position
        val taxi = taxis[0]
        val to = Location("").apply { latitude = 43.61; longitude = 1.45 }
        // The start time is set 30020 ms back, 20 ms past the 30000f passed next, so this single
        // run() is a frame after the move's end and the marker must land exactly on the target.
        VehicleMoveRunnable(SystemClock.uptimeMillis() - 30020, 30000f, AccelerateDecelerateInterpolator(), taxi.latitude, to,
            taxi.longitude, taxi.marker!!, taxi, Handler(Looper.getMainLooper()), false).run()
        assertEquals(LatLng(43.61, 1.45), taxi.marker!!.position)
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.bottom_sheet_actions).visibility)
        // The device in Paris, out of the area, and the my-location button pressed
        position(LatLng(48.8566, 2.3522), "5", "Rue de Rivoli", "75004", "Paris")
        base.click(R.id.fab)
        Host.idle(3000)
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.bottom_sheet_no_coverage).visibility)
        assertEquals(View.GONE, base.findViewById<View>(R.id.bottom_sheet_actions).visibility)
        // The list read earlier is now empty, so the fragment emptied that same object rather than
        // just assigning a new one.
        assertTrue(taxis.isEmpty())
    }

    @Test
    fun aStoredTripKeepsItsLuggages() {
        val db = SqlDatabase.getInstance(Host.app)
        // The trip is stored with the Int id 7 and read back with the String "7".
        db.addCurrentTrip(CurrentTripModel().apply { id = 7; luggages = "2" })
        assertEquals("2", db.getCurrentTrip("7").luggages)
    }

    // ---------------------------------------------------------------- the device and its user

    private fun position(at: LatLng, number: String, street: String, zip: String, city: String) {
        // Moves both the device's position and the one address the geocoder answers with.
        Host.position(at.latitude, at.longitude)
        Device.Geocoder.addresses = listOf(Address(Locale.FRANCE).apply {
            subThoroughfare = number; thoroughfare = street; postalCode = zip; locality = city; countryName = "France"
            latitude = at.latitude; longitude = at.longitude; setAddressLine(0, "$number $street, $zip $city, France")
        })
    }

    /** A favourite saved earlier, from another device. */
    private fun favourite(email: String, name: String, lat: Double, lng: Double) {
        val body = FormBody.Builder().add("name", name).add("latitude", "$lat").add("longitude", "$lng").add("number", "5")
            .add("street", "Avenue Anatole France").add("city", "Paris").add("zipcode", "75007").add("placeId", "").build()
        val request = Request.Builder().url(StandIn.server.url() + "/api/favorites").header("Authorization", Credentials.basic(email, "secret"))
            .post(body).build()
        OkHttpClient().newCall(request).execute().close()
    }

    /** The destination: the main train station, from the search's train stations. */
    private fun trainStation(base: BaseActivity) {
        tab(base, R.id.arrivee, 2)
        pick(SearchTrainFragment.getInstance(), 0)
    }

    /** Taps an item of the menu that pops up (AppCompat's, in its own window). */
    private fun popupItem(position: Int) {
        // WindowManagerGlobal keeps every added window root in mViews; the last one is taken as
        // the newest window, which is the popup.
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        // A depth-first search that returns the first ListView it meets, or null if there is none.
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        val menu = list(ReflectionHelpers.getField<List<View>>(global, "mViews").last())!!
        // performItemClick with a null view still runs the list's item click listener for that
        // position and id.
        menu.performItemClick(null, position, menu.adapter.getItemId(position))
        Host.idle(300)
    }

    /** Polls the coming trips (the app's poll, sooner) until [done], up to 2 s for each answer. */
    private fun until(done: () -> Boolean) {
        // Runs at most 15 rounds. Each round checks done, wakes the coming-trips thread with
        // addCommand, then checks again after each of 20 idles of 100 ms. fail ends the test if
        // done never holds.
        repeat(15) {
            if (done()) return
            MainApplication.instance!!.checkCommingTripsStateThread!!.addCommand()
            repeat(20) { Host.idle(100); if (done()) return }
        }
        fail("never reached")
    }

    /**
     * Returns null while the fragment's mTaxiMarker field, or its marker, is null.
     */
    private fun taxi(): Marker? = CommandFragment.getInstance().field<Taxi?>("mTaxiMarker")?.marker

    /**
     * Gives the distance in km from a point to Capitole, computed by MapUtils.
     */
    private fun distance(from: LatLng) = MapUtils.getDistanceFromLatLonInKm(from.latitude, from.longitude, capitole.latitude, capitole.longitude)

    private fun dialogTexts(): List<String> = Host.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        Host.idle(300)
    }

    /**
     * Reads a private field by name. getDeclaredField only sees fields declared in the object's
     * exact class, not in its superclasses, and the cast to T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
