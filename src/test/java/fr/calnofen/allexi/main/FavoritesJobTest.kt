package fr.calnofen.allexi.main

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Device
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.main.SearchJobTest.Companion.row
import fr.calnofen.allexi.main.SearchJobTest.Companion.rows
import fr.calnofen.allexi.main.SearchJobTest.Companion.tab
import fr.calnofen.allexi.main.SearchJobTest.Companion.type
import fr.calnofen.allexi.main.search.SearchAirportFragment
import fr.calnofen.allexi.main.search.SearchFavoritesFragment
import fr.calnofen.allexi.main.search.SearchFragment
import fr.calnofen.allexi.main.search.SearchTrainFragment
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.Filter::class], qualifiers = "w411dp-h891dp")
class FavoritesJobTest {

    @Before
    fun server() {
        StandIn.server
        // The device's position is set before the app starts.
        Host.position(43.6045, 1.4440)
    }

    @Test
    fun addListAndDelete() {
        val email = "favorites@example.org"
        val base = Host.loggedIn(email)
        base.findViewById<View>(R.id.depart).performClick()
        type("capitole")
        // Position 0 is the first search result for "capitole".
        save(0, "Mairie")
        assertEquals("Mairie", favorites(email).getJSONObject(0).getString("name"))

        // Listed in the drawer's favourites screen, and deleted there
        val list = drawerList(base)
        assertEquals(listOf("Mairie"), rows(list, R.id.name))
        // Without a view id, rows reads the place's address rather than its name.
        assertEquals("Place du Capitole", rows(list).single())
        delete(list, 0)
        assertEquals("Favori supprimé", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(0, favorites(email).length())
        // Deleting also clears the local copy of the place.
        assertTrue(SqlDatabase.getInstance(base).allPlaces.isEmpty())
    }

    @Test
    fun emptyNameRefusedAndAFailedDeleteKept() {
        val email = "favorites.errors@example.org"
        val base = Host.loggedIn(email)
        base.findViewById<View>(R.id.depart).performClick()
        type("capitole")
        // With an empty name nothing is stored, neither on the server nor on the device.
        save(0, "")
        assertEquals(0, favorites(email).length())
        assertTrue(SqlDatabase.getInstance(base).allPlaces.isEmpty())

        save(0, "Bureau")
        // Deleted meanwhile from another device: the server answers 404
        val id = favorites(email).getJSONObject(0).getInt("id")
        // The test removes the favourite straight from the server, with the same credentials the
        // app uses.
        call(email, Request.Builder().url(StandIn.server.url() + "/api/favorites/$id").delete())
        val list = drawerList(base)
        delete(list, 0)
        assertEquals("Impossible de supprimer le favori", ShadowToast.getTextOfLatestToast())
        // The failed delete leaves the row and its local copy in place.
        assertEquals(listOf("Bureau"), rows(list, R.id.name))
        assertEquals(1, SqlDatabase.getInstance(base).allPlaces.size)
    }

    @Test
    fun airportAndStationSavedOnceThenBothDeleted() {
        val email = "favorites.places@example.org"
        val base = Host.loggedIn(email)
        base.findViewById<View>(R.id.arrivee).performClick()
        // Tab 1 holds airports and tab 2 train stations; one favourite is saved from each.
        for (position in 1..2) {
            tab(base, null, position)
            val places = if (position == 1) SearchAirportFragment.getInstance() else SearchTrainFragment.getInstance()
            save(0, "Voyage $position", places)
            // Its heart tapped again
            ShadowToast.reset()
            heart(places, 0)
            assertEquals(base.getString(R.string.favorite_already_exit), ShadowToast.getTextOfLatestToast())
        }
        // Two favourites, one per place, show that the repeated taps saved nothing more.
        assertEquals(2, favorites(email).length())

        // Both deleted in the favourites tab before the server answers the first
        tab(base, null, 3)
        // No idle between the two confirmations, so both delete requests are in flight at once and
        // the second tap still finds row 1.
        repeat(2) {
            heart(SearchFavoritesFragment.getInstance(), it)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Host.idle(2000)
        assertEquals(0, SearchJobTest.list(SearchFavoritesFragment.getInstance()).adapter!!.itemCount)
        assertEquals(0, favorites(email).length())
    }

    private fun heart(tab: Fragment, position: Int) =
        row(SearchJobTest.list(tab), position).findViewById<View>(R.id.fav_button_layout).performClick()

    /** The heart of the result at [position] in [tab], then the name dialog. */
    private fun save(position: Int, name: String, tab: Fragment = SearchFragment.getInstance()) {
        heart(tab, position)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.favorite_name).setText(name)
        dialog.findViewById<View>(R.id.button_action).performClick()
        Host.idle(2000)
    }

    private fun drawerList(base: BaseActivity): RecyclerView {
        base.findViewById<View>(R.id.favoris).performClick()
        Host.idle()
        // single() fails the test if the drawer shows no favourites screen or more than one.
        return base.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().single()
            .requireView().findViewById(R.id.recycler_view)
    }

    /** The bin of the row at [position], confirmed. */
    private fun delete(list: RecyclerView, position: Int) {
        row(list, position).findViewById<View>(R.id.delete_favorite).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(2000)
    }

    /**
     * The server answers a JSON array of the user's favourites, each with at least "id" and
     * "name".
     */
    private fun favorites(email: String) = JSONArray(call(email, Request.Builder().url(StandIn.server.url() + "/api/favorites")))

    private fun call(email: String, request: Request.Builder): String {
        val auth = Base64.getEncoder().encodeToString("$email:secret".toByteArray())
        // use closes the response once its body has been read.
        return OkHttpClient().newCall(request.header("Authorization", "Basic $auth").build()).execute().use { it.body!!.string() }
    }
}
