/*
 * Shows the user's payment cards in a swipe-to-refresh list and starts flows to add or remove one.
 * A refresh, from onResume, a swipe or the retry button, calls
 * CommandFragment.instance.getAkoscbUser(). The list is rebuilt only when the local "cards"
 * broadcast reaches cardsReceiver. The rebuild reads the cards from the shared
 * Variables.AKOSCB.USER. It also resolves the card held in Variables.AKOSCB.CURRENT_CARD and
 * broadcasts the result. The receiver is registered in onCreate and unregistered in onDestroy, so
 * a broadcast can only update the list while the activity exists.
 */
package fr.calnofen.allexi.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.ActivitySettingsCreditCardsBinding
import fr.calnofen.allexi.adapter.CardAdapter
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.main.creditCard.AddCreditCardActivity
import fr.calnofen.allexi.main.dialog.ToastErrorDialog
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

class CreditCardsActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var binding: ActivitySettingsCreditCardsBinding

    private val mPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    private var mCardAdapter: CardAdapter? = null

    /**
     * Registered as a property initializer so it exists before the activity is started, which the
     * Activity Result API requires. A cancelled result or one without data does nothing. A missing
     * "birthDate" extra falls back to the current time. On success the entered details are saved
     * and the add-card screen is opened directly.
     */
    private val firstCardResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        result ->
            val data = result.data
            if (result.resultCode == RESULT_OK && data != null) {
                val birthDate = data.getLongExtra("birthDate", Calendar.getInstance().timeInMillis)
                val nationality = data.getStringExtra("nationality")
                val country = data.getStringExtra("country")
                saveUserInfos(birthDate, nationality, country)
                val intent = Intent(baseContext, AddCreditCardActivity::class.java)
                startActivity(intent)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        binding = ActivitySettingsCreditCardsBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        binding.cardsRefresh.setOnRefreshListener(this)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.retry.setOnClickListener { onRefresh() }
        // Users without the "isAkosCbUser" preference, which defaults to false, first pass through
        // FirstCardActivity to give their personal details. The others go straight to
        // AddCreditCardActivity.
        binding.fab.setOnClickListener {
            if (!mPreferences.getBoolean("isAkosCbUser", false)) {
                val intent = Intent(baseContext, FirstCardActivity::class.java)
                firstCardResultLauncher.launch(intent)
            } else {
                val intent = Intent(baseContext, AddCreditCardActivity::class.java)
                startActivity(intent)
            }
        }
        mCardAdapter = CardAdapter(this, R.layout.row_card)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        binding.recyclerView.layoutManager = linearLayoutManager
        binding.recyclerView.adapter = mCardAdapter
        registerCardsReceiver()
    }

    /**
     * The indicator switched on here is switched off only in reloadCards. It therefore stays on
     * until the cards broadcast arrives.
     */
    override fun onResume() {
        super.onResume()
        setRefreshing(true)
        onRefresh()
    }

    override fun onRefresh() {
        CommandFragment.instance.getAkoscbUser()
    }

    private fun registerCardsReceiver() {
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.welremex.tessa.taxi_toulouse.cards")
            // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app. A
            // failure is only logged, and the list then never reloads.
            ContextCompat.registerReceiver(this, cardsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (e: Exception) {
            Utils.loge(TAG, "Impossible d'enregistrer cardsReceiver : " + e.message)
        }
    }

    /**
     * Catching here lets onDestroy run safely when registration failed earlier, because
     * unregisterReceiver throws for a receiver that isn't registered.
     */
    private fun unregisterCardsReceiver() {
        try {
            unregisterReceiver(cardsReceiver)
        } catch (e: Exception) {
            Utils.logi(TAG, "cardsReceiver is already unregistered")
        }
    }

    private val cardsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            try {
                when (intent.action) {
                    "com.welremex.tessa.taxi_toulouse.cards" -> {
                        reloadCards()
                    }
                }
            } catch (e: Exception) {
                Utils.loge(TAG, "ERREUR BroadcastEventReceiver cardsReceiver " + e.message)
            }
        }
    }

    /**
     * Clears the adapter before adding, so each broadcast replaces the list rather than appending
     * to it. Hidden cards are left out because only getVisiblesCards() is shown. An empty list
     * shows the "no credit card" view. One card or more hides that view and adds each card in
     * order.
     */
    private fun reloadCards() {
        mCardAdapter?.clearData()
        binding.progress.visibility = View.GONE
        checkCurrentCard()
        val cardList = Variables.AKOSCB.USER.getVisiblesCards()
        if (cardList.size == 0) {
            binding.noCreditCard.visibility = View.VISIBLE
        } else if (cardList.size == 1) {
            binding.noCreditCard.visibility = View.GONE
            mCardAdapter?.addItem(cardList[0])
        } else if (cardList.size > 1) {
            for (card in cardList) {
                binding.noCreditCard.visibility = View.GONE
                mCardAdapter?.addItem(card)
            }
        }
        setRefreshing(false)
    }

    /**
     * Resolves the card whose check is pending. If several cards share the id, the last match
     * wins. REGISTRATION_FAILED sends "confirmed" false and ACTIVE sends true. Both clear
     * CURRENT_CARD and stop the check thread, so each result is broadcast once. Any other state
     * leaves the check pending for a later reload.
     */
    private fun checkCurrentCard() {
        if (Variables.AKOSCB.CURRENT_CARD == null) return
        val cardList = Variables.AKOSCB.USER.getCards()
        var currentCard: Card? = null
        for (card in cardList) {
            if (card.id == Variables.AKOSCB.CURRENT_CARD) {
                currentCard = card
            }
        }
        currentCard?.let { card ->
            when (card.state) {
                "REGISTRATION_FAILED" -> {
                    Variables.AKOSCB.CURRENT_CARD = null
                    MainApplication.stopCheckCardThread()
                    val intent = Intent()
                    intent.action = "com.welremex.tessa.taxi_toulouse.resultCheckCard"
                    intent.putExtra("confirmed", false)
                    sendBroadcast(intent)
                }
                "ACTIVE" -> {
                    Variables.AKOSCB.CURRENT_CARD = null
                    MainApplication.stopCheckCardThread()
                    val intent = Intent()
                    intent.action = "com.welremex.tessa.taxi_toulouse.resultCheckCard"
                    intent.putExtra("confirmed", true)
                    sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * When no user exists yet, a new one holding only these three fields becomes the user.
     * Otherwise only these fields are overwritten on the existing user, so its other data is kept.
     * The whole user is then stored as JSON under "akoscb_user".
     */
    private fun saveUserInfos(birthDate: Long?, nationality: String?, country: String?) {
        val user = AkoscbUser()
        user.birthDate = birthDate
        user.nationality = nationality
        user.country = country
        if (Variables.AKOSCB.USER == null) {
            Variables.AKOSCB.USER = user
        } else {
            Variables.AKOSCB.USER?.birthDate = user.birthDate
            Variables.AKOSCB.USER?.nationality = user.nationality
            Variables.AKOSCB.USER?.country = user.country
        }
        val editor = mPreferences.edit()
        editor.putString("akoscb_user", Gson().toJson(Variables.AKOSCB.USER))
        editor.apply()
    }

    /**
     * A 200 triggers a user reload, which refreshes the list through the cards broadcast, and
     * confirms with the card's alias. A null response or any other code shows the generic removal
     * error. Network failures go to onError instead.
     */
    fun removeCard(card: Card) {
        AkosCbRequest.removeCard(card.id, object : OkHttpResponseListener {
            override fun onResponse(response: Response?) {
                if (response?.code == 200) {
                    CommandFragment.instance.getAkoscbUser() //update CARDS
                    SnackBar(findViewById(android.R.id.content)).show(getString(R.string.success_remove_card, card.alias), Snackbar.LENGTH_SHORT)
                } else if (response?.code == 403) {
                    val responseBody = response.body
                    val stringBody = responseBody?.string()
                    // A 403 body is expected to be JSON. Its "label" is translated, and the
                    // generic removal error is used when no translation exists or the body isn't JSON.
                    val jsonError = try { if (stringBody != null) JSONObject(stringBody) else null } catch (e: JSONException) { null }
                    val errorCode = jsonError?.optString("label")
                    var error: String? = AkosCbRequest.translateError(errorCode)
                    if (error == null) error = getString(R.string.error_remove_card)
                    showErrorToast(error)
                } else {
                    val error = getString(R.string.error_remove_card)
                    showErrorToast(error)
                }
            }

            override fun onError(anError: ANError) {
                SnackBar(findViewById(android.R.id.content)).show(getString(R.string.error_connectivity), Snackbar.LENGTH_SHORT)
            }
        })
    }

    /**
     * Switching on is posted to the main looper with a 1 ms delay and skipped if already
     * refreshing. Switching off happens immediately.
     */
    private fun setRefreshing(refresh: Boolean) {
        if (refresh) {
            if (!binding.cardsRefresh.isRefreshing) {
                Handler(Looper.getMainLooper()).postDelayed({ binding.cardsRefresh.isRefreshing = true }, 1)
            }
        } else {
            if (binding.cardsRefresh.isRefreshing) {
                binding.cardsRefresh.isRefreshing = false
            }
        }
    }

    private fun showErrorToast(desc: String) {
        ToastErrorDialog(desc, this).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterCardsReceiver()
    }

    companion object {
        private const val TAG: String = "CreditCardsActivity"
    }
}
