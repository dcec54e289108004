package fr.calnofen.allexi.main

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.appbar.MaterialToolbar
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.snack
import org.json.JSONObject

/**
 * Confirmation de l'inscription par le code reçu par SMS (extra "phone" : indicatif et numéro).
 * Le code et le mot de passe choisi activent le compte, puis la connexion se fait avec les
 * identifiants que LoginActivity a enregistrés. Le SMS peut être renvoyé, ou le numéro changé
 * (EditPhoneActivity, qui rouvre cet écran avec le nouveau numéro).
 */
class ConfirmSmsActivity : AppCompatActivity() {

    private val mPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }
    private var phone = ""
    private lateinit var code: EditText
    private lateinit var progress: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        setContentView(R.layout.activity_confirm_sms)
        phone = intent.getStringExtra("phone") ?: ""
        code = findViewById(R.id.code)
        progress = findViewById(R.id.progress)
        findViewById<TextView>(R.id.desc).text = getString(R.string.confirm_sms_desc, phone)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<View>(R.id.button_action).setOnClickListener { confirm() }
        findViewById<View>(R.id.resend).setOnClickListener { resend() }
        findViewById<View>(R.id.edit_phone).setOnClickListener {
            startActivity(Intent(this, EditPhoneActivity::class.java))
        }
    }

    private fun confirm() {
        val smsCode = code.text.toString().trim()
        if (smsCode.isEmpty()) {
            code.error = getString(R.string.isEmpty)
            return
        }
        val builder = Network.Builder.post(URL.CONFIRM_SMS)
            .setTag(UrlTag.CONFIRM_SMS)
            .addBodyParameter("userId", mPreferences.getInt("usr_id", -1).toString())
            .addBodyParameter("code", smsCode)
            .addBodyParameter("password", BaseActivity.getLoginPassword())
        send(builder) { statusCode ->
            if (statusCode == 200) {
                // Compte activé : connexion automatique, BaseActivity passe à l'écran connecté
                LoginActivity.loginRequest(this, true)
                finish()
            } else {
                show(getString(R.string.activation_code_mismatch))
            }
        }
    }

    private fun resend() {
        val builder = Network.Builder.post(URL.RESEND_SMS)
            .setTag(UrlTag.RESEND_SMS)
            .addBodyParameter("userId", mPreferences.getInt("usr_id", -1).toString())
            .addBodyParameter("phone", phone)
        send(builder) { statusCode ->
            show(getString(when (statusCode) {
                200 -> R.string.sms_sent
                403 -> R.string.activation_sending_reached_maximum
                else -> R.string.account_activation_error
            }))
        }
    }

    /** Envoie la requête et passe le statusCode de la réponse ; une erreur réseau est affichée */
    private fun send(builder: ANRequest.PostRequestBuilder<*>, onStatus: (Int) -> Unit) {
        progress.visibility = View.VISIBLE
        Network.request(builder).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                progress.visibility = View.GONE
                Utils.logd(TAG, "Réponse : $response")
                onStatus(response.optInt("statusCode"))
            }

            override fun onError(anError: ANError) {
                progress.visibility = View.GONE
                show(getString(R.string.error_connectivity))
            }
        })
    }

    private fun show(message: String) {
        findViewById<View>(android.R.id.content).snack(message)
    }

    companion object {
        private const val TAG = "ConfirmSmsActivity"
    }
}
