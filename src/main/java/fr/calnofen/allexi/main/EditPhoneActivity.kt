/*
 * Lets the user change their mobile number and asks the server to send a new SMS activation code
 * to it. On start the field is filled from the "mobile" preference. The country list is then
 * loaded from encoded JSON, sorted by name, and set on a spinner that preselects the SIM's
 * country; any matching dial code is stripped from the field. When the Next button validates, the
 * number gets the selected dial code, is saved back to "mobile" and is posted to RESEND_SMS. A 200
 * status in the reply opens ConfirmSmsActivity. mCountriesList is in the same order as the spinner
 * entries, so spinner positions index it directly.
 */
package fr.calnofen.allexi.main

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.snackbar.Snackbar
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.ActivityEditPhoneBinding
import fr.calnofen.allexi.adapter.CountriesAdapter
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.model.CountriesModel
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.Comparator
import java.util.Locale

class EditPhoneActivity : AppCompatActivity(), Comparator<CountriesModel> {
    private lateinit var binding: ActivityEditPhoneBinding

    /**
     * Filled only by getCountries and sorted in place. isValid, getPhoneStr and the spinner all
     * rely on its indexes matching the spinner's.
     */
    private var mCountriesList = mutableListOf<CountriesModel>()

    private val mPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locks the screen to the device's natural orientation and ignores the rotation sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR

        binding = ActivityEditPhoneBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        // The stored value includes the dial code that getPhoneStr prepended.
        // configureSpinnerCountries strips it later, once a country is selected.
        binding.phone.setText(mPreferences.getString("mobile", ""))
        binding.phone.requestFocus()
        binding.phone.setTag("mobile")

        findViewById<View>(R.id.button_next).setOnClickListener {
            if (isValid()) {
                val phone = getPhoneStr()
                // The number is saved before the request is sent, so it stays stored even if the
                // server rejects it or the call fails.
                mPreferences.edit().putString("mobile", phone).apply()
                resendActivation(phone)
            }
        }

        configureSpinnerCountries()
    }

    private fun isValid(): Boolean {
        var valid = true
        // Blank input does not return here. For France, the length check below also fails and
        // shows its own message.
        if (binding.phone.text?.isBlank() == true) {
            SnackBar(findViewById(android.R.id.content))
                    .show("Veuillez entre un num\u00e9ro de t\u00e9l\u00e9phone", Snackbar.LENGTH_SHORT)
            binding.phone.requestFocus()
            valid = false
        }

        // France accepts only exactly 9 characters.
        if (mCountriesList[binding.spinnerCountries.selectedItemPosition].number == "FR") {
            if (binding.phone.text?.length != 9) {
                SnackBar(findViewById(android.R.id.content))
                        .show("Veuillez entre un num\u00e9ro de t\u00e9l\u00e9phone valide", Snackbar.LENGTH_SHORT)
                binding.phone.requestFocus()
                return false
            }
        }

        return valid
    }

    private fun getPhoneStr(): String {
        var phone = binding.phone.text.toString()
        // Only one leading zero is removed, and the field is updated to show it. For example,
        // "0612345678" with a dial code of "+33" becomes "612345678", and the method returns
        // "+33612345678".
        if (phone.isNotBlank() && phone[0] == '0') {
            phone = phone.substring(1)
            binding.phone.setText(phone)
        }
        return mCountriesList[binding.spinnerCountries.selectedItemPosition].dialCode + phone
    }

    private fun configureSpinnerCountries() {
        val countries = getCountries()
        val adapter = CountriesAdapter(this, countries)
        binding.spinnerCountries.adapter = adapter
        // Must run before the prefix check below, which reads the position set here.
        binding.spinnerCountries.setSelection(getPhoneCode(countries))
        if (countries != null) {
            val prefixOfCountrySelected = countries[binding.spinnerCountries.selectedItemPosition].dialCode
            val dialCodeLength = prefixOfCountrySelected.length
            // Worked case: a saved "+33612345678" with the selected dial code "+33" (length 3) has
            // the prefix "+33", so the field shows "612345678". A number saved under another
            // country's code is left whole.
            if (binding.phone.text.toString().isNotEmpty() && binding.phone.text.toString().length >= dialCodeLength) {
                val phoneCountry = binding.phone.text.toString().substring(0, dialCodeLength)
                if (phoneCountry == prefixOfCountrySelected) {
                    binding.phone.setText(binding.phone.text.toString().substring(dialCodeLength))
                }
            }
        }
    }

    private fun getPhoneCode(countriesModel: List<CountriesModel>?): Int {
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager?

        if (tm != null && countriesModel != null) {
            // simCountryIso gives a lowercase ISO code such as "fr", which becomes "FR" to match
            // the "code" field. An empty code or no match returns 0, the first country
            // alphabetically.
            val countryCode = tm.simCountryIso
            val countryCodeValue = countryCode.uppercase(Locale.getDefault())
            for (i in countriesModel.indices) {
                if (countriesModel[i].number == countryCodeValue.uppercase(Locale.getDefault())) {
                    return i
                }
            }
        }

        return 0
    }

    private fun getCountries(): List<CountriesModel>? {
        try {
            // Every entry needs "code", "name" and "dial_code". Any JSON error returns null, and
            // entries already added before the error stay in mCountriesList.
            var jsonString: String = Utils.readEncodedJsonString()
            val jsonObj: JSONArray = JSONArray(jsonString)
            for (i in 0 until jsonObj.length()) {
                val jo: JSONObject = jsonObj.getJSONObject(i)
                val country = CountriesModel()
                country.number = jo.getString("code")
                country.name = jo.getString("name")
                country.dialCode = jo.getString("dial_code")
                mCountriesList.add(country)
            }
            // The activity acts as its own comparator, which orders countries by name with
            // case-sensitive String.compareTo.
            Collections.sort(mCountriesList, this)
            return mCountriesList
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    override fun compare(lhs: CountriesModel, rhs: CountriesModel): Int {
        return lhs.name.compareTo(rhs.name)
    }

    private fun openConfirmSms(phone: String) {
        val intent = Intent(this, ConfirmSmsActivity::class.java)
        intent.putExtra("phone", phone)
        // CLEAR_TOP removes any activities above an existing ConfirmSmsActivity in the task.
        // finish then removes this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)

        finish()
    }

    private fun resendActivation(phone: String) {
        Utils.logd(TAG, "resendActivation : Phone = $phone")
        // Sends "-1" when no "usr_id" has been stored.
        val userId = mPreferences.getInt("usr_id", -1)
        val builder = Network
                .Builder
                .post(URL.RESEND_SMS)
                .setTag(UrlTag.RESEND_SMS)
                .setContentType("multipart/form-data")

        builder.addBodyParameter("userId", userId.toString())
        builder.addBodyParameter("phone", phone)

        val jsObjRequest = Network.request(builder)

        jsObjRequest.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                try {

                    // The outcome comes from the "statusCode" field in the JSON body. Codes other
                    // than 200, 400 and 403 show nothing, and transport or HTTP failures go to
                    // onError.
                    when (response.getInt("statusCode")) {
                        200 -> {
                            SnackBar(findViewById(android.R.id.content))
                                    .show("Le SMS \u00e0 correctement \u00e9t\u00e9 envoy\u00e9", Snackbar.LENGTH_LONG)
                            openConfirmSms(phone)
                        }
                        400 -> {
                            Utils.loge(TAG, "ERREUR : " + response.getString("statusMessage"))
                            SnackBar(findViewById(android.R.id.content))
                                .show("ERREUR : Le num\u00e9ro de t\u00e9l\u00e9phone est vide ou incorrect", Snackbar.LENGTH_LONG)
                        }
                        403 -> {
                            Utils.loge(TAG, "ERREUR : " + response.getString("statusMessage"))
                            SnackBar(findViewById(android.R.id.content))
                                    .show("ERREUR : vous avez atteint la limite d'envoi de SMS", Snackbar.LENGTH_LONG)
                        }
                    }
                } catch (e: JSONException) {
                    // Reached when "statusCode", or "statusMessage" on the error branches, is
                    // missing or not of the expected type.
                    Utils.loge(
                        TAG,
                        "Erreur, impossible de renvoyer le code SMS : " + e.message
                    )
                    SnackBar(findViewById(android.R.id.content))
                        .show("ERREUR : Impossible de renvoyer le code SMS", Snackbar.LENGTH_LONG)
                }
            }

            override fun onError(anError: ANError) {
                SnackBar(findViewById(android.R.id.content))
                    .show("ERREUR : Impossible de renvoyer le code SMS", Snackbar.LENGTH_LONG)
            }
        })
    }

    companion object {
        private const val TAG = "EditPhoneActivity"
    }
}
