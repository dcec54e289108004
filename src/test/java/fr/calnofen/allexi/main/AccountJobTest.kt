package fr.calnofen.allexi.main

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.utils.Variables
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AccountJobTest {

    /**
     * Captured when the test instance is built, before server() changes it, so that zone() can
     * restore the JVM-wide default for the tests that follow.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun server() {
        StandIn.server
        // The device decodes real images only, and keeps its time outside Paris's zone
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    @After
    fun zone() = TimeZone.setDefault(zone)

    /** A card-payment user's account screen, opened from the settings of the drawer. */
    private fun openAccount(email: String): Pair<BaseActivity, AccountActivity> {
        val base = Host.loggedIn(email, cardUser = true)
        Host.idle(1500)
        base.findViewById<View>(R.id.settings).performClick()
        Host.idle(500)
        SettingsFragment.getInstance().requireView().findViewById<View>(R.id.infos).performClick()
        // The cast makes the test fail at once if the settings click led to any other screen.
        return base to Host.follow(base) as AccountActivity
    }

    /**
     * Fills the address fields the save needs, taps the action button, then waits 3000 ms for the
     * server's answer to be stored.
     */
    private fun save(account: AccountActivity) {
        account.binding.addressLine1.setText("2 place du Capitole")
        account.binding.zip.setText("31000")
        account.binding.city.setText("Toulouse")
        account.binding.buttonAction.performClick()
        Host.idle(3000)
    }

    /**
     * Re-read and parsed on every call, so each assertion sees what was stored after the latest
     * save.
     */
    private fun savedUser(): AkoscbUser = Gson().fromJson(Host.preferences.getString("akoscb_user", null), AkoscbUser::class.java)

    @Test
    fun editAndSave() {
        val (_, account) = openAccount("account-edit@example.org")
        assertEquals("Léa Martin", account.binding.name.text.toString())
        assertEquals("1990-05-17", account.binding.birthDate.text.toString())
        // The picker opens on the date shown, and the date picked is the one shown
        account.binding.birthDate.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The account shows 1990-05-17, so a picker opened on the shown date starts on day 17.
        assertEquals(17, picker.datePicker.dayOfMonth)
        // Calendar months count from zero, so Calendar.JUNE picks 24 June 1986.
        picker.updateDate(1986, Calendar.JUNE, 24)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(200)
        // Once a date has been picked, the field shows it as day, month name and year rather than
        // in the ISO form it was loaded with.
        assertEquals("24 June 1986", account.binding.birthDate.text.toString())
        save(account)
        assertEquals("Toulouse", savedUser().city)
        // The birth date sent is the one shown, not today's
        assertEquals("1986-06-24", savedUser().akosCbRequestBirthDate)
    }

    @Test
    fun passportPickedShownSentThenAccountDeleted() {
        val (base, account) = openAccount("account-docs@example.org")
        // A photo that the device's gallery hands on
        val photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        // A real 60×40 PNG, since server() makes the bitmap decoder reject invalid data.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Any read of the photo's Uri through the content resolver gets these PNG bytes.
        shadowOf(account.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        // Each call taps the passport slot again and finds its bottom sheet by tag, so the sheet
        // reflects the slot's current state; the !! fails the test if the sheet is absent.
        fun sheet(): View {
            account.binding.passportLayout.performClick()
            Host.idle(500)
            return account.supportFragmentManager.findFragmentByTag("bottomSheetActionsDocument")!!.requireView()
        }

        // Picked in the gallery
        account.binding.documentsLayoutLayout.performClick()
        account.binding.passport.performClick()
        // With no picture yet in the slot, the sheet offers no "show" action.
        assertEquals(View.GONE, sheet().findViewById<View>(R.id.show_picture).visibility)
        // A camera that answers without a picture leaves the slot empty
        sheet().findViewById<View>(R.id.take_picture).performClick()
        // The temporary file the camera would write into is removed first, so the result that
        // follows carries no picture.
        Variables.AKOSCB.DOCUMENTS.passeport.tempFile!!.delete()
        // The camera's own intent is answered RESULT_OK with no data, as a camera that saves
        // nothing would.
        shadowOf(account).receiveResult(shadowOf(account).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Host.idle(500)
        assertEquals(View.GONE, account.binding.bitmapPassport.visibility)
        sheet().findViewById<View>(R.id.pick_picture).performClick()
        val pick = shadowOf(account).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The gallery answers with the photo's Uri as the result's data, which the resolver above
        // serves as the PNG.
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        Host.idle(500)
        assertEquals(View.VISIBLE, account.binding.bitmapPassport.visibility)

        // Shown full-screen; a file that isn't an image gives the error result
        sheet().findViewById<View>(R.id.show_picture).performClick()
        val show = shadowOf(account).nextStartedActivityForResult.intent
        val shown = Host.launch(SettingsDocumentActivity::class.java, show)
        assertFalse(shown.isFinishing)
        assertNotNull(shown.findViewById<ImageView>(R.id.img_doc).drawable)
        val broken = File(account.cacheDir, "broken.jpg").apply { writeText("pas une image") }
        // The same intent with only "photoPath" swapped for a file of plain text, which cannot be
        // decoded.
        val failed = Host.launch(SettingsDocumentActivity::class.java, Intent(show).putExtra("photoPath", broken.path))
        assertTrue(failed.isFinishing)
        assertEquals(3, shadowOf(failed).resultCode)

        // Sent with the account: under review
        save(account)
        // A save that carries a document leaves the documents in the "BUSY" status.
        assertEquals("BUSY", savedUser().documents.status)
        // The birth date, not picked again, is kept
        assertEquals("1990-05-17", savedUser().akosCbRequestBirthDate)
        // Closing the account screen brings the settings screen back for the delete button.
        account.finish()

        // Deleted: a wrong password refused, then the right one, and logged out
        SettingsFragment.getInstance().requireView().findViewById<View>(R.id.delete).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Types a password into the delete dialog, taps its action button and waits for the
        // server's answer.
        fun delete(password: String) {
            dialog.findViewById<EditText>(R.id.delete_account_password).setText(password)
            dialog.findViewById<View>(R.id.button_action).performClick()
            Host.idle()
        }
        delete("wrong")
        assertEquals(base.getString(R.string.error_login_mdp),
            dialog.findViewById<TextInputLayout>(R.id.delete_account_password_Layout).error)
        delete("secret")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertFalse(Variables.IS_LOGGED_IN)
        // Logging out brings the drawer's login buttons back.
        assertEquals(View.VISIBLE, base.findViewById<View>(R.id.login_buttons).visibility)
    }
}
