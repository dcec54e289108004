package fr.calnofen.allexi.main

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.Host
import fr.calnofen.allexi.StandIn
import fr.calnofen.allexi.main.creditCard.AddCreditCardActivity
import fr.calnofen.allexi.utils.Variables
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Payment cards in a company where card payment is on; the card processor answers unpaid unless a test sets it to paid. */
@RunWith(RobolectricTestRunner::class)
class CardsJobTest {

    private val year = Calendar.getInstance().get(Calendar.YEAR)
    // December: the card's last day may fall in the next year's first week.
    private val expiry = "12" + (year + 3) % 100
    private val shown = "12/" + (year + 3) % 100

    @After
    fun unpaid() {
        StandIn.server.setCardProcessor { _, _, _ -> false }
    }

    @Test
    fun addAFirstCardAndSeeItListed() {
        StandIn.server.setCardProcessor { _, _, _ -> true }
        val cards = openCards(Host.loggedIn("cards@example.org"))
        val add = openAdd(cards, first = true)
        type(add, "4970101122334422", "LEA MARTIN", expiry)
        register(add)
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.card_confirmed).visibility)
        add.findViewById<View>(R.id.btn_ok).performClick()
        assertEquals(listOf("LEA MARTIN 4422 $shown *"), rows(cards))
    }

    @Test
    fun aSecondCardMadeTheDefaultThenCardsDeleted() {
        StandIn.server.setCardProcessor { _, _, _ -> true }
        val email = "cards2@example.org"
        val cards = openCards(Host.loggedIn(email, cardUser = true))
        addCard(cards, "4970101122334422", "LEA MARTIN")
        addCard(cards, "5555555555554444", "LEA PRO")
        assertEquals(listOf("LEA MARTIN 4422 $shown *", "LEA PRO 4444 $shown"), rows(cards))
        row(cards, 1).performClick()
        Host.idle(3000)
        assertEquals(listOf("LEA MARTIN 4422 $shown", "LEA PRO 4444 $shown *"), rows(cards))
        row(cards, 0).findViewById<View>(R.id.card_delete).performClick()
        Host.idle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(3000)
        assertEquals(listOf("LEA PRO 4444 $shown *"), rows(cards))
        // Deleted from another device: the list shows it once refreshed.
        val id = Variables.AKOSCB.USER.getVisiblesCards()[0].id
        val delete = Request.Builder().url(StandIn.server.url() + "/api/cards/$id").header("Authorization", Credentials.basic(email, "secret"))
        OkHttpClient().newCall(delete.delete().build()).execute().close()
        cards.onRefresh() // the list pulled down
        Host.idle(3000)
        assertEquals(listOf<String>(), rows(cards))
        assertEquals(View.VISIBLE, cards.findViewById<View>(R.id.no_credit_card).visibility)
    }

    @Test
    fun aWrongNumberAPastExpiryAndARefused3DSecure() {
        val cards = openCards(Host.loggedIn("refused@example.org"))
        val add = openAdd(cards, first = true)
        type(add, "4970101122334423", "LEA MARTIN", expiry)
        assertEquals(add.getString(R.string.invalid_card_number), lastDialogMessage())
        type(add, "4970101122334422", "LEA MARTIN", "04" + (year - 1) % 100)
        assertEquals(add.getString(R.string.invalid_card_validity), lastDialogMessage())
        type(add, "4970101122334422", "LEA MARTIN", expiry)
        register(add)
        assertEquals(add.getString(R.string.error_3ds), lastDialogMessage())
        assertEquals(View.GONE, add.findViewById<View>(R.id.card_confirmed).visibility)
        assertEquals(listOf<String>(), rows(cards))
    }

    @Test
    fun aTripPaidByTheCardPickedFromTheMenu() {
        StandIn.server.setCardProcessor { operation, _, _ -> operation == "3ds" }
        val base = Host.loggedIn("trip@example.org", cardUser = true)
        val cards = openCards(base)
        addCard(cards, "4970101122334422", "LEA MARTIN")
        addCard(cards, "5555555555554444", "LEA PRO")
        cards.finish()
        assertTrue(order(base, "LEA PRO").contains("MASTERCARD •••• 4444"))
        Host.idle(10000)
        assertEquals(base.getString(R.string.error_pre_auth), lastDialogMessage())
        StandIn.server.setCardProcessor { _, _, _ -> true }
        assertTrue(order(base, "LEA MARTIN").contains("VISA •••• 4422"))
        Host.idle(10000)
        // The trip is followed: a taxi searched for, or found already.
        assertTrue(CommandFragment.PANEL_CURRENT_PHASE in CommandFragment.PANEL_PHASE_SEARCHING_TAXI..CommandFragment.PANEL_PHASE_FOUND_TAXI)
    }

    private fun openCards(base: BaseActivity): CreditCardsActivity {
        base.findViewById<View>(R.id.drawer_cb_layout).performClick()
        return Host.follow(base) as CreditCardsActivity
    }

    /** The list's add button; before the first card, the user's birth date, nationality and country. */
    private fun openAdd(cards: CreditCardsActivity, first: Boolean): AddCreditCardActivity {
        cards.findViewById<View>(R.id.fab).performClick()
        if (first) {
            val details = Host.follow(cards) as FirstCardActivity
            details.findViewById<View>(R.id.birth_date).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
                updateDate(1990, 4, 12)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            Host.idle(100)
            details.findViewById<View>(R.id.button_action).performClick()
            answer(details, cards)
        }
        return Host.follow(cards) as AddCreditCardActivity
    }

    /** A card added by a card-payment user. */
    private fun addCard(cards: CreditCardsActivity, number: String, name: String) {
        val add = openAdd(cards, first = false)
        type(add, number, name, expiry)
        register(add)
        add.findViewById<View>(R.id.btn_ok).performClick()
    }

    /** Types the card key by key, validates (the card turns to its back for the CVV), types the CVV and validates. */
    private fun type(add: AddCreditCardActivity, number: String, name: String, exp: String) {
        add.findViewById<EditText>(R.id.card_number).setText("")
        number.forEach { add.findViewById<EditText>(R.id.card_number).append("$it") }
        add.findViewById<EditText>(R.id.card_name).setText(name)
        add.findViewById<EditText>(R.id.card_date).setText("")
        exp.forEach { add.findViewById<EditText>(R.id.card_date).append("$it") }
        add.findViewById<EditText>(R.id.card_cvv).setText("")
        add.findViewById<View>(R.id.btnValidate).performClick()
        add.findViewById<EditText>(R.id.card_cvv).setText("123")
        add.findViewById<View>(R.id.btnValidate).performClick()
        Host.idle(100)
    }

    /** Accepts the pre-authorisation notice, then the 3-D Secure page; the check follows. */
    private fun register(add: AddCreditCardActivity) {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_action).performClick()
        Host.idle(3000)
        validatePage(add)
        Host.idle(20000)
    }

    /** From the command screen: pickup and destination picked from the search list, the card from the payment menu, then the order. */
    private fun order(base: BaseActivity, card: String): String {
        CommandFragment.getInstance().setSearchBarFromPlaceId("tls-capitole", true)
        Host.idle()
        base.findViewById<View>(R.id.button_commander_now).performClick()
        CommandFragment.getInstance().setSearchBarFromPlaceId("tls-gare-matabiau", false)
        Host.idle(3000)
        base.findViewById<View>(R.id.payment_method_cc).performClick()
        Host.idle(100)
        val menu = shadowOf(Host.app).latestPopupWindow.contentView as ListView
        val item = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString().startsWith(card) }
        menu.performItemClick(null, item, menu.adapter.getItemId(item))
        Host.idle(3000)
        base.findViewById<View>(R.id.order_layout).performClick()
        Host.idle(3000)
        return validatePage(base)
    }

    /**
     * The processor's page in the app's WebView (pages don't load under Robolectric): the user reads it and validates
     * its form, the page redirects to the app's exit address, which the WebView hands to its client.
     */
    @Suppress("DEPRECATION")
    private fun validatePage(from: Activity): String {
        val page = Host.follow(from)
        val view = page.findViewById<WebView>(R.id.webview)
        val url = shadowOf(view).lastLoadedUrl
        val text = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        val form = Request.Builder().url(url).post(FormBody.Builder().build()).build()
        val exit = OkHttpClient.Builder().followRedirects(false).build().newCall(form).execute().use { it.header("Location")!! }
        // A link to a bank app that the device lacks leaves the page open
        shadowOf(Host.app).checkActivities(true)
        view.webViewClient.shouldOverrideUrlLoading(view, "banque://confirmer")
        shadowOf(Host.app).checkActivities(false)
        view.webViewClient.shouldOverrideUrlLoading(view, exit)
        answer(page, from)
        return text
    }

    /** Hands the result of a finished activity back to the one that started it. */
    private fun answer(child: Activity, parent: Activity) {
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        Host.idle()
    }

    private fun lastDialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString()

    private fun row(cards: CreditCardsActivity, position: Int): View {
        val list = cards.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The listed cards: name, last digits and expiry, a star on the default card. */
    private fun rows(cards: CreditCardsActivity) = (0 until cards.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount).map {
        val row = row(cards, it)
        row.findViewById<TextView>(R.id.name).text.toString() + " " + row.findViewById<TextView>(R.id.desc).text +
            if (row.findViewById<View>(R.id.card_default).visibility == View.VISIBLE) " *" else ""
    }
}
