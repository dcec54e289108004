/*
 * Drives the address search panel under Robolectric, with the Device geocoder and filter shadows
 * and a fixed device position set before each test. Each test opens the panel from the pickup or
 * destination bar, then types text or selects a tab through the companion helpers. It reads the
 * row texts of the visible RecyclerView, taps a row and checks the bar's text. The helpers reach
 * CommandFragment and each search tab through their getInstance() singletons, so they only work
 * once the panel has been opened. Contacts come from a cursor installed on the activity's content
 * resolver, and ordering from a geocoded address with no street number opens the places-around
 * dialog.
 */
package fr.calnofen.allexi.main

import android.Manifest
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.location.Address
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Device
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.main.dialog.PoiDialog
import fr.calnofen.allexi.main.search.SearchAirportFragment
import fr.calnofen.allexi.main.search.SearchContactFragment
import fr.calnofen.allexi.main.search.SearchFavoritesFragment
import fr.calnofen.allexi.main.search.SearchFragment
import fr.calnofen.allexi.main.search.SearchTrainFragment
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.BaseCursor
import java.util.Base64
import java.util.Locale

/**
 * The qualifiers fix the screen at 411 by 891 dp, so every test lays out the panel and its lists
 * at the same size, and only laid-out rows can be read by row().
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.Geocoder::class, Device.Filter::class], qualifiers = "w411dp-h891dp")
class SearchJobTest {

    /**
     * StandIn.server is read before any activity starts in a test, and Host.position sets the
     * device location that the first test's results are ordered from.
     */
    @Before
    fun server() {
        StandIn.server
        Host.position(43.6045, 1.4440)
    }

    @Test
    fun autocompleteSetsThePickup() {
        val base = Host.loggedIn("search@example.org")
        // Tapping the pickup bar opens the search panel whose address field type() fills.
        base.findViewById<View>(R.id.depart).performClick()
        type("gare")
        val search = SearchFragment.getInstance()
        // Nearest first, from the device's position
        assertEquals(listOf("Gare de Toulouse-Matabiau", "Gare routière Pierre Sémard", "Gare des Arènes",
            "Gare de Toulouse-Saint-Agne", "Gare de Colomiers"), rows(search))
        // Taps the first row, the nearest result, and idles 2000 so the chosen place's full
        // address is in the pickup bar before it is read.
        pick(search, 0)
        assertEquals("Gare de Toulouse-Matabiau, 64 Boulevard Pierre Sémard, 31500 Toulouse",
            base.findViewById<TextView>(R.id.depart).text.toString())

        // A second search from the same bar, with text that matches no place, must show the
        // empty-state layout.
        base.findViewById<View>(R.id.depart).performClick()
        type("zzyzx")
        assertEquals(View.VISIBLE, search.requireView().findViewById<View>(R.id.nothing_layout).visibility)
    }

    @Test
    fun favouritesAirportsAndStationsSetTheDestination() {
        val email = "tabs@example.org"
        Host.account(email)
        // Basic credentials of the account just created, with the same password that
        // TripsJobTest.call sends through Credentials.basic.
        val auth = Base64.getEncoder().encodeToString("$email:secret".toByteArray())
        // The favourite is stored on the server before login. The expected bar text after picking
        // it has neither its name nor a number, only street, postcode and city.
        val favorite = FormBody.Builder().add("placeId", "tls-capitole").add("name", "Mairie").add("number", "")
            .add("street", "Place du Capitole").add("city", "Toulouse").add("zipcode", "31000")
            .add("latitude", "43.6045").add("longitude", "1.4442").build()
        OkHttpClient().newCall(Request.Builder().url(StandIn.server.url() + "/api/favorites")
            .header("Authorization", "Basic $auth").post(favorite).build()).execute().close()
        val base = Host.loggedIn(email, signedUp = true)

        // The account's favourites, fetched at the start into the local store
        tab(base, R.id.arrivee, 3)
        assertEquals(listOf("Mairie"), rows(SearchFavoritesFragment.getInstance()))
        pick(SearchFavoritesFragment.getInstance(), 0)
        assertEquals("Place du Capitole, 31000 Toulouse", base.findViewById<TextView>(R.id.arrivee).text.toString())

        // The device turned: the search opens again in the new screen
        val turned = Host.rotate()
        val arrivee = turned.findViewById<TextView>(R.id.arrivee)
        tab(turned, R.id.arrivee, 1)
        // Tab 1 holds the airports and tab 2 the trains, as tab 3 held the favourites and tab 4
        // holds the contacts.
        assertEquals(listOf("Aéroport Toulouse-Blagnac", "Aéroport de Toulouse-Francazal"), rows(SearchAirportFragment.getInstance()))
        pick(SearchAirportFragment.getInstance(), 0)
        assertEquals("Aéroport Toulouse-Blagnac, 31700 Blagnac", arrivee.text.toString())

        tab(turned, R.id.arrivee, 2)
        assertEquals("Gare de Toulouse-Matabiau", rows(SearchTrainFragment.getInstance()).first())
        // Kept for the next search from about the same place
        assertTrue(Host.preferences.getString("last_train_srch_res", "")!!.contains("tls-gare-matabiau"))
        pick(SearchTrainFragment.getInstance(), 0)
        assertTrue(arrivee.text.startsWith("Gare de Toulouse-Matabiau"))
    }

    @Test
    fun contactAddressThenAPlaceAroundAsPickup() {
        val base = Host.loggedIn("contacts@example.org")
        // Both permissions are denied before the contacts tab opens, so the tab shows its empty
        // layout, which the test taps to ask for them.
        shadowOf(Host.app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS)
        contacts(base)

        // Without the permission, the tab asks for it
        tab(base, R.id.depart, 4)
        val contacts = SearchContactFragment.getInstance()
        val empty = contacts.requireView().findViewById<View>(R.id.nothing_layout)
        assertEquals(View.VISIBLE, empty.visibility)
        empty.performClick()
        // Robolectric records the permission request instead of showing a prompt. The test
        // therefore grants the requested permissions itself, then delivers a result with one
        // PERMISSION_GRANTED per requested permission.
        val request = shadowOf(base).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
        shadowOf(Host.app).grantPermissions(*request.requestedPermissions)
        base.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        Host.idle()
        assertEquals(listOf("Jeanne Durand"), rows(contacts))
        val depart = base.findViewById<TextView>(R.id.depart)
        // Before the pick, the pickup must differ from the contact's address, so the assertion
        // after the pick proves that the pick changed it.
        assertNotEquals("Place du Capitole, 31000 Toulouse", depart.text.toString())
        // The geocoder shadow answers with a street but no subThoroughfare, the street number;
        // this is what makes ordering below open the places dialog.
        Device.Geocoder.addresses = listOf(Address(Locale.FRANCE).apply {
            thoroughfare = "Place du Capitole"; locality = "Toulouse"; postalCode = "31000"; countryName = "France"
            latitude = 43.6045; longitude = 1.4442
        })
        pick(contacts, 0)
        assertEquals("Place du Capitole, 31000 Toulouse", depart.text.toString())

        // No street number: ordering offers the places around
        fun order(): PoiDialog {
            base.findViewById<View>(R.id.button_commander_now).performClick()
            Host.idle(3000)
            return base.supportFragmentManager.findFragmentByTag("poiDialog") as PoiDialog
        }
        // order() taps order now, idles 3000 and returns the fragment tagged poiDialog; the cast
        // fails the test if no such dialog was shown.
        var poi = order()
        fun places(): RecyclerView = poi.requireView().findViewById(R.id.places)
        // Google's places and the hub's own points (code IMM), each listed once
        val names = rows(places())
        // Comparing the list with its distinct copy fails on any name listed twice; the message
        // argument prints the whole list.
        assertEquals(names.toString(), names.distinct(), names)
        assertTrue(names.toString(), "Immeuble du Capitole, entrée Romiguières" in names)
        // A place tapped, then the current place before the place's address came: the current place stays
        row(places(), 0).findViewById<View>(R.id.layout_autocomplete).performClick()
        poi.requireView().findViewById<View>(R.id.current_place).performClick()
        Host.idle()
        // The pickup still has the contact's address, so the tapped place did not replace the
        // current place chosen after it.
        assertEquals("Place du Capitole, 31000 Toulouse", depart.text.toString())
        // Back closes this dialog so that order() opens a new one for the second case.
        base.onBackPressedDispatcher.onBackPressed()
        poi = order()
        row(places(), 0).findViewById<View>(R.id.layout_autocomplete).performClick()
        Host.idle()
        // Once the place's address has been applied, the dialog is either being removed or already
        // detached.
        assertTrue(poi.isRemoving || !poi.isAdded)
        // The pickup now starts with the place's name, followed by its address.
        assertEquals("Capitole de Toulouse, Place du Capitole, 31000 Toulouse", depart.text.toString())
    }

    @Test
    fun contactsReadWithoutTheAccountsPermission() {
        val base = Host.loggedIn("contacts.read@example.org")
        // Only GET_ACCOUNTS is denied here and READ_CONTACTS is left as is, yet the contact row
        // must still be listed.
        shadowOf(Host.app).denyPermissions(Manifest.permission.GET_ACCOUNTS)
        contacts(base)
        tab(base, R.id.depart, 4)
        assertEquals(listOf("Jeanne Durand"), rows(SearchContactFragment.getInstance()))
    }

    /**
     * Answers StructuredPostal.CONTENT_URI with one row whose columns are DATA1, the formatted
     * address, then DISPLAY_NAME.
     */
    private fun contacts(base: BaseActivity) = shadowOf(base.contentResolver).setCursor(StructuredPostal.CONTENT_URI,
        Contacts(MatrixCursor(arrayOf(StructuredPostal.DATA1, StructuredPostal.DISPLAY_NAME))
            .apply { addRow(arrayOf("Place du Capitole, 31000 Toulouse", "Jeanne Durand")) }))

    /** The device's contacts provider answers the postal addresses with this cursor. */
    private class Contacts(private val rows: MatrixCursor) : BaseCursor() {
        // Only these four calls are forwarded to the MatrixCursor: moving to the next row, finding
        // a column, reading a string and closing. Every other cursor call keeps BaseCursor's own
        // behaviour.
        override fun moveToNext() = rows.moveToNext()
        override fun getColumnIndex(column: String) = rows.getColumnIndex(column)
        override fun getString(index: Int): String = rows.getString(index)
        override fun close() = rows.close()
    }

    /** What the user does in the search panel; the favourites, order and later job tests do it too. */
    companion object {
        /**
         * Idles first so that the panel a bar tap opened is in place, then sets the text on
         * CommandFragment's address field. It idles 3000 afterwards so the results are listed
         * before rows() reads them.
         */
        fun type(text: String) {
            Host.idle()
            CommandFragment.getInstance().mAddressEditText!!.setText(text)
            Host.idle(3000)
        }

        /** Opens the search from [bar] (if given), on the tab at [position]. */
        fun tab(base: BaseActivity, bar: Int?, position: Int) {
            // With a null bar no view is tapped, and the panel already open is used.
            bar?.let { base.findViewById<View>(it).performClick() }
            Host.idle()
            CommandFragment.getInstance().requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!.select()
            Host.idle(3000)
        }

        /**
         * The !! fails for a position that has no view holder, such as a row that is not laid out.
         */
        fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

        fun list(tab: Fragment): RecyclerView = tab.requireView().findViewById(R.id.recycler_view_search)

        fun rows(tab: Fragment) = rows(list(tab))

        /**
         * Reads every adapter item from 0 to itemCount - 1 through row(), so each item must be
         * laid out. The text view defaults to the description, and the places dialog's list uses
         * the same default.
         */
        fun rows(list: RecyclerView, text: Int = R.id.desc): List<String> =
            (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(text).text.toString() }

        /**
         * Taps the row's clickable layout, not the row itself, then idles 2000 so that the address
         * lookup for the chosen place finishes.
         */
        fun pick(tab: Fragment, position: Int) {
            row(list(tab), position).findViewById<View>(R.id.layout_autocomplete).performClick()
            Host.idle(2000)
        }
    }
}
