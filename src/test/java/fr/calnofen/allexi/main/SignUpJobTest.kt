/*
 * Checks account creation from the sign-up form, through SMS confirmation, to a logged-in home
 * screen. Each test starts from the sign-up side of the login screen, with a SIM reporting France,
 * and the shown number carries the +33 prefix. submit() fills and sends the form, signUp() also
 * accepts the number dialog and follows to the confirmation screen, and confirm() enters a code
 * there. The right codes are read from StandIn.server for the full number.
 */
package fr.calnofen.allexi.main

import android.app.Dialog
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.utils.Variables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignUpJobTest {

    /**
     * The home activity from Host.start; the login and confirmation screens are followed from it,
     * and its views show the logged-in state at the end.
     */
    private lateinit var base: BaseActivity

    /** A French phone, the onboarding done, and the sign-up side of the login screen open. */
    @Before
    fun signUpScreen() {
        StandIn.server
        // With the SIM country set to fr, a 9-digit number typed in the form is confirmed as +33
        // followed by those digits.
        shadowOf(Host.app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("fr")
        Host.onboarded()
        // Tapping signin on the home activity starts the login activity that Host.follow picks up
        // in each test.
        base = Host.start()
        base.findViewById<View>(R.id.signin).performClick()
    }

    /** Fills the form and sends it: the confirmation dialog of the number, or null when the form is refused. */
    private fun submit(signup: LoginActivity, email: String, mobile: String): Dialog? {
        // Every field is set again on each call, so a refused attempt leaves no old value behind
        // for the next one.
        for ((id, text) in listOf(R.id.nom to "Martin", R.id.prenom to "Léa", R.id.telephone to mobile, R.id.mail to email,
            R.id.password to "Secret1!")) signup.findViewById<EditText>(id).setText(text)
        signup.findViewById<View>(R.id.button_action).performClick()
        Host.idle(300)
        // Only a dialog still showing counts, so an older, dismissed dialog is never taken for the
        // confirmation; null means the form was refused.
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    }

    /**
     * Assumes the form is accepted: the !! fails the test if no confirmation dialog appears.
     */
    private fun signUp(email: String, mobile: String): ConfirmSmsActivity {
        val signup = Host.follow(base) as LoginActivity
        submit(signup, email, mobile)!!.findViewById<View>(R.id.btn_ok).performClick()
        Host.idle(2000)
        return Host.follow(signup) as ConfirmSmsActivity
    }

    /**
     * Sets the code and sends it; a null code empties the field.
     */
    private fun confirm(screen: ConfirmSmsActivity, code: String?) {
        screen.findViewById<EditText>(R.id.code).setText(code)
        screen.findViewById<View>(R.id.button_action).performClick()
    }

    @Test
    fun signUpThenTheSmsCodeGivesAnAccountThatLogsIn() {
        val signup = Host.follow(base) as LoginActivity
        // A 9-digit number starting with 6, for example 612345678, which the dialog must show as
        // +33612345678.
        val mobile = "6" + (10000000..99999999).random()
        // An empty email is refused with no dialog.
        assertNull(submit(signup, "", mobile))
        // Dropping the last digit leaves 8 digits, which is also refused.
        assertNull(submit(signup, "lea.martin@example.org", mobile.dropLast(1)))
        val dialog = submit(signup, "lea.martin@example.org", mobile)!!
        assertEquals("+33$mobile", dialog.findViewById<TextView>(R.id.confirm_phone_number).text.toString())
        dialog.findViewById<View>(R.id.btn_ok).performClick()
        Host.idle(2000)
        assertTrue(signup.isFinishing)
        val confirm = Host.follow(signup) as ConfirmSmsActivity
        assertTrue(Host.shows(confirm, "+33$mobile"))
        confirm(confirm, StandIn.server.smsCode("+33$mobile"))
        Host.idle(3000)
        assertTrue(Variables.IS_LOGGED_IN && confirm.isFinishing)
        assertEquals(View.GONE, base.findViewById<View>(R.id.login_buttons).visibility)
        assertEquals("lea.martin@example.org", base.findViewById<TextView>(R.id.account_taxi).text.toString())
    }

    @Test
    fun aWrongCodeIsRefusedTheSmsIsSentAgainAndTheNumberChanged() {
        val mobile = "6" + (10000000..99999999).random()
        val confirm = signUp("new.number@example.org", mobile)
        // Uses 000000 unless that is the real code, and then 111111, so the code sent can never be
        // the right one.
        confirm(confirm, "000000".takeIf { it != StandIn.server.smsCode("+33$mobile") } ?: "111111")
        assertTrue(Host.shows(confirm, confirm.getString(R.string.activation_code_mismatch)))
        assertFalse(Variables.IS_LOGGED_IN || confirm.isFinishing)
        val first = StandIn.server.smsCode("+33$mobile")
        confirm.findViewById<View>(R.id.resend).performClick()
        assertTrue(Host.shows(confirm, confirm.getString(R.string.sms_sent)))
        // Resending replaces the code that the server holds for the number.
        assertTrue(StandIn.server.smsCode("+33$mobile") != first)

        confirm.findViewById<View>(R.id.edit_phone).performClick()
        val edit = Host.follow(confirm) as EditPhoneActivity
        val phone = edit.findViewById<EditText>(R.id.phone)
        assertEquals(mobile, phone.text.toString())
        val other = "7" + (10000000..99999999).random()
        // Without its first digit the number has 8 digits, and the edit screen refuses it with a
        // message.
        phone.setText(other.drop(1))
        edit.findViewById<View>(R.id.button_next).performClick()
        assertTrue(Host.shows(edit, "Veuillez entre un numéro de téléphone valide"))
        phone.setText(other)
        edit.findViewById<View>(R.id.button_next).performClick()
        Host.idle(2000)
        // The new number is stored in preferences with its +33 prefix before the next confirmation
        // screen opens.
        assertEquals("+33$other", Host.preferences.getString("mobile", null))
        val again = Host.follow(edit) as ConfirmSmsActivity
        assertTrue(Host.shows(again, "+33$other"))
        confirm(again, StandIn.server.smsCode("+33$other"))
        Host.idle(3000)
        assertTrue(Variables.IS_LOGGED_IN)
        assertEquals(View.GONE, base.findViewById<View>(R.id.login_buttons).visibility)
    }
}
