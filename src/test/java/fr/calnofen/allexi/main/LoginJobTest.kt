package fr.calnofen.allexi.main

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.utils.Variables
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginJobTest {

    @Before
    fun server() {
        StandIn.server
    }

    @After
    fun leave() = Host.leave()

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
        assertTrue(Variables.IS_LOGGED_IN)
        assertTrue(login.isFinishing)
        assertEquals(View.GONE, base.findViewById<View>(R.id.login_buttons).visibility)
        assertEquals(email, base.findViewById<TextView>(R.id.account_taxi).text.toString())
    }
}
