/*
 * Exercises the side drawer and the settings screens of a logged-in user under Robolectric. The
 * first test walks each drawer entry, checks which screen fills the content area and that the
 * entry's label takes the accent colour. It then checks back navigation, sharing and the privacy
 * policy page. The second test drives the settings screen: the notification switch, billing
 * addresses kept in Variables.ADDRESSES, the legal notices dialog reached from the contact screen,
 * and the dark theme. shown() reports the content area by class name and slide() brings the drawer
 * animation to rest.
 */
package fr.calnofen.allexi.main

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.helper.AlertHelper
import fr.calnofen.allexi.main.start.SimpleWebActivity
import fr.calnofen.allexi.utils.Variables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * shown() counts only visible fragments placed in contentFragment, so dialogs and other containers
 * never appear in it; each is reported by simple class name, which is what the tests compare.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {

    @Before
    fun server() {
        StandIn.server
    }

    /** The screens shown in the drawer's content */
    private fun shown(base: BaseActivity) = base.supportFragmentManager.fragments
        .filter { it.isVisible && it.id == R.id.contentFragment }.map { it.javaClass.simpleName }

    /** The drawer slides as frames are drawn, which this host doesn't draw: the frames' scroll is computed here. */
    private fun slide(drawer: DrawerLayout) = repeat(8) {
        // Eight rounds of a 100 ms idle followed by computeScroll, 800 ms in all, so the drawer
        // reaches its end position before its open state is read.
        Host.idle(100)
        drawer.computeScroll()
    }

    @Test
    fun drawerEntriesShareAndBack() {
        val base = Host.loggedIn("drawer@example.org")
        val drawer = base.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The selected entry's label is expected in this colour after each tap.
        val accent = base.getColor(R.color.colorAccent)
        // Each triple is a drawer entry, its label and the simple class name of the screen it must
        // show; after every tap the drawer must have closed again.
        for ((item, text, screen) in listOf(Triple(R.id.trip, R.id.trip_text, "TripFragment"),
                Triple(R.id.favoris, R.id.favoris_text, "FavoritesFragment"), Triple(R.id.contact, R.id.contact_text, "AboutFragment"),
                Triple(R.id.settings, R.id.settings_text, "SettingsFragment"))) {
            drawer.openDrawer(GravityCompat.START)
            slide(drawer)
            base.findViewById<View>(item).performClick()
            slide(drawer)
            assertEquals(listOf(screen), shown(base))
            assertEquals(accent, base.findViewById<TextView>(text).currentTextColor)
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        }

        // Back closes the open drawer first, then returns to the booking screen
        drawer.openDrawer(GravityCompat.START)
        slide(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        base.onBackPressedDispatcher.onBackPressed()
        slide(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The first back press only closes the drawer, and the settings screen stays shown.
        assertEquals(listOf("SettingsFragment"), shown(base))
        base.onBackPressedDispatcher.onBackPressed()
        Host.idle(500)
        assertEquals(listOf("CommandFragment"), shown(base))

        // Share and privacy policy
        base.findViewById<View>(R.id.share).performClick()
        // The share tap starts a chooser, and the intent being shared is carried in its
        // EXTRA_INTENT extra.
        val share = shadowOf(base).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Regarde cette application : https://play.google.com/store/apps/details?id=" + base.packageName,
            share.getStringExtra(Intent.EXTRA_TEXT))
        base.findViewById<View>(R.id.privacy_policy).performClick()
        // Host.follow gives the activity that base started, here the web page screen.
        val policy = Host.follow(base) as SimpleWebActivity
        assertEquals(base.getString(R.string.privacy_policy_title), policy.intent.getStringExtra(Variables.WEB.TITLE))
        // The WebView shadow records the last URL it was asked to load, which is read here instead
        // of any page content.
        assertEquals("https://booking.example/politique-de-confidentialite", shadowOf(policy.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun notificationsAddressesLegalNoticesAndTheme() {
        val base = Host.loggedIn("settings@example.org")
        base.findViewById<View>(R.id.settings).performClick()
        Host.idle(500)
        val settings = SettingsFragment.getInstance().requireView()

        // Notifications off: AlertHelper posts nothing; on again: it does
        val posted = shadowOf(base.getSystemService(NotificationManager::class.java))
        // The first tap turns notifications off, as the count of zero shows; the second tap turns
        // them on again.
        settings.findViewById<View>(R.id.switch_notifications).performClick()
        AlertHelper.init(AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE).start(base, null, "Taxi en approche")
        assertEquals(0, posted.size())
        settings.findViewById<View>(R.id.switch_notifications).performClick()
        AlertHelper.init(AlertHelper.TYPE_CURRENT_TRIP_STATE_CHANGE).start(base, null, "Taxi en approche")
        assertEquals(1, posted.size())

        // Billing addresses: added, edited from the list, deleted, each on the server
        fun fill(vararg fields: Pair<Int, String>) = ShadowDialog.getLatestDialog().apply {
            // Writes each id and text pair into the latest dialog and returns that dialog, so its
            // action button can be tapped.
            fields.forEach { findViewById<EditText>(it.first).setText(it.second) }
        }
        settings.findViewById<View>(R.id.fact_addresses).performClick()
        Host.idle(500)
        // The fab of the addresses dialog opens the empty form that fill() writes to.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fab).performClick()
        fill(R.id.address_company to "Atelier Martin", R.id.address_address to "rue d'Alsace-Lorraine",
            R.id.address_postal_code to "31000", R.id.address_city to "Toulouse").findViewById<View>(R.id.button_action).performClick()
        Host.idle()
        assertEquals(listOf("Atelier Martin"), Variables.ADDRESSES.map { it.company })
        // Opens the addresses dialog again from the settings and taps its first row, which opens
        // the form for that address.
        fun editFirst() {
            settings.findViewById<View>(R.id.fact_addresses).performClick()
            Host.idle(500)
            ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view)
                .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        }
        editFirst()
        // Only the city is changed in the edit form.
        fill(R.id.address_city to "Blagnac").findViewById<View>(R.id.button_action).performClick()
        Host.idle()
        assertEquals(listOf("Blagnac"), Variables.ADDRESSES.map { it.city })
        editFirst()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_delete).performClick()
        Host.idle()
        // Deleting the only address leaves the list empty.
        assertTrue(Variables.ADDRESSES.isEmpty())

        // Legal notices, from the contact screen
        base.findViewById<View>(R.id.contact).performClick()
        Host.idle(500)
        // The about screen is found among the fragments by type, then its legal entry is tapped.
        base.supportFragmentManager.fragments.first { it is AboutFragment }.requireView().findViewById<View>(R.id.legal).performClick()
        Host.idle()
        val legal = ShadowDialog.getLatestDialog()
        // The title is read from AppCompat's alertTitle view, so the legal notices dialog must be
        // an AppCompat alert for this lookup to find it.
        assertEquals("Mentions légales", legal.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertTrue(legal.findViewById<TextView>(android.R.id.message).text.contains("Données personnelles"))
        legal.dismiss()

        // The dark theme, saved and applied
        base.findViewById<View>(R.id.settings).performClick()
        Host.idle(500)
        SettingsFragment.getInstance().requireView().findViewById<View>(R.id.theme_dark_layout).performClick()
        Host.idle()
        // The dark mode is both stored in prefs and applied as the default night mode of
        // AppCompatDelegate.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.theme)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
