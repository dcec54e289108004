/*
 * Robolectric tests of signing in through the screens: the login button, the first-start
 * onboarding, refused logins with the password reset, and the automatic login that lasts until
 * logout. Each test starts the app through Host and acts on the views. It then reads the outcome
 * from Variables.IS_LOGGED_IN, from Host.preferences and from whether BaseActivity's login_buttons
 * block is shown. Where the onboarding is not under test, Host.onboarded() is called before
 * Host.start().
 */
package fr.calnofen.allexi.main

import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.main.start.StartActivity
import fr.calnofen.allexi.utils.Variables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginJobTest {

    @Before
    fun server() {
        // Read only for what its getter does on access; the value is dropped.
        StandIn.server
    }

    @Test
    fun logInFromTheLoginButton() {
        val email = Host.account("login@example.org")
        Host.onboarded()
        val base = Host.start()
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.login_buttons).visibility)
        base.findViewById<View>(R.id.login).performClick()
        val login = Host.follow(base) as LoginActivity
        login.findViewById<EditText>(R.id.mail).setText(email)
        login.findViewById<EditText>(R.id.password).setText("secret")
        login.findViewById<View>(R.id.button_action).performClick()
        Host.idle(3000)
        // A successful login is judged by three things: the global flag, the finished login
        // screen, and BaseActivity's header, which now shows the email in account_taxi.
        assertTrue(Variables.IS_LOGGED_IN)
        assertTrue(login.isFinishing)
        assertEquals(View.GONE, base.findViewById<View>(R.id.login_buttons).visibility)
        assertEquals(email, base.findViewById<TextView>(R.id.account_taxi).text.toString())
    }

    @Test
    fun firstStartOnboardingThenASecondStartSkipsIt() {
        val base = Host.start()
        val start = Host.follow(base) as StartActivity
        val pager = start.findViewById<ViewPager2>(R.id.pager)
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which is
        // the position by default, so this returns the page on screen.
        fun page() = start.supportFragmentManager.findFragmentByTag("f${pager.currentItem}")!!.requireView()
        // Tutoriel, CGU, politique de confidentialité
        repeat(3) { page().findViewById<View>(R.id.accept_btn).performClick(); Host.idle(300) }
        // Permissions : chaque ligne demandée, accordée par l'utilisateur
        for (row in listOf(R.id.permission_loc_accept, R.id.permission_notifications_accept, R.id.permission_contacts_accept,
            R.id.permission_tel_accept, R.id.permission_stockage_accept)) {
            // Each row click must itself issue a request, which is read back as the last requested
            // permission.
            page().findViewById<View>(row).performClick()
            val request = shadowOf(start).lastRequestedPermission
            shadowOf(Host.app).grantPermissions(*request.requestedPermissions)
            // Answers with PERMISSION_GRANTED for every permission the request held, however many
            // there were.
            start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        assertEquals(start.getString(R.string.activated), page().findViewById<TextView>(R.id.permission_tel_accept).text)
        // Only the location row tells the app that the location was answered
        assertEquals(1, shadowOf(Host.app).broadcastIntents.count { it.action == "com.welremex.tessa.taxi_toulouse.reqLoc" })
        // Clicks accept until the onboarding finishes, at most three times; the isFinishing check
        // stops clicks on an activity that has already finished.
        repeat(3) { if (!start.isFinishing) page().findViewById<View>(R.id.accept_btn).performClick() }
        assertTrue(start.isFinishing)
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.login_buttons).visibility)
        val second = Host.start()
        // generateSequence stops at the first null, so this drains every activity start queued by
        // the second launch and checks that none of them is StartActivity.
        assertTrue(generateSequence { shadowOf(second).nextStartedActivity }.none { it.component?.className == StartActivity::class.java.name })
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.login_buttons).visibility)
    }

    @Test
    fun loginRefusesAnEmptyFieldAndAWrongPasswordAndResetsAForgottenOne() {
        val email = Host.account("forgot@example.org")
        Host.onboarded()
        val base = Host.start()
        base.findViewById<View>(R.id.login).performClick()
        val login = Host.follow(base) as LoginActivity
        val loading = login.findViewById<View>(R.id.loading_layout)
        login.findViewById<EditText>(R.id.mail).setText(email)
        login.findViewById<View>(R.id.button_action).performClick()
        Host.idle(500)
        // With no password, no loading view shows and the screen stays open, so the form stops
        // before any request is made.
        assertTrue(loading.visibility != View.VISIBLE && !login.isFinishing)
        login.findViewById<EditText>(R.id.password).setText("wrong")
        login.findViewById<View>(R.id.button_action).performClick()
        assertTrue(Host.shows(login, login.getString(R.string.error_login_mdp_pass)))
        // The wrong password leaves no session: the user is not logged in, the screen stays open,
        // and no login flag is stored.
        assertFalse(Variables.IS_LOGGED_IN || login.isFinishing || Host.preferences.getBoolean("login", false))
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.login_buttons).visibility)
        login.findViewById<View>(R.id.button_forgot_password).performClick()
        assertTrue(Host.shows(login, "Un message vous a été envoyé par mail."))
    }

    @Test
    fun theNextStartLogsInByItselfUntilTheUserLogsOut() {
        val base = Host.loggedIn("stay@example.org")
        assertTrue(Variables.IS_LOGGED_IN)
        assertEquals(View.GONE, base.findViewById<View>(R.id.login_buttons).visibility)
        assertEquals("Léa", base.findViewById<TextView>(R.id.name_taxi).text.toString())
        base.findViewById<View>(R.id.settings).performClick()
        Host.idle(500)
        base.findViewById<View>(R.id.logout).performClick()
        Host.idle(500)
        // Logging out clears the flag and removes the stored password and login, and that is what
        // keeps the next start below logged out.
        assertFalse(Variables.IS_LOGGED_IN || Host.preferences.contains("password") || Host.preferences.contains("login"))
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.login_buttons).visibility)
        val next = Host.start()
        assertFalse(Variables.IS_LOGGED_IN)
        assertEquals(View.VISIBLE, next.findViewById<View>(R.id.login_buttons).visibility)
    }
}
