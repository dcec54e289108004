package fr.calnofen.allexi.main

import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.adapter.CountriesAccountAdapter
import fr.calnofen.allexi.utils.CountriesUtils
import fr.calnofen.allexi.utils.Utils
import java.util.Calendar
import java.util.Locale

/**
 * Avant la première carte : date de naissance, nationalité et pays de résidence, rendus à
 * CreditCardsActivity en RESULT_OK (birthDate en ms, nationality et country en code ISO).
 */
class FirstCardActivity : AppCompatActivity() {

    private var birthDate: Calendar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        setContentView(R.layout.activity_first_card)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val countriesUtil = CountriesUtils()
        val countries = countriesUtil.getCountries()
        val nationality = findViewById<Spinner>(R.id.nationality)
        val country = findViewById<Spinner>(R.id.countries)
        for (spinner in listOf(nationality, country)) {
            spinner.adapter = CountriesAccountAdapter(this, countries)
            spinner.setSelection(countriesUtil.getCountryPosition(countries, Locale.getDefault().country))
        }

        val birthDateView = findViewById<TextView>(R.id.birth_date)
        birthDateView.setOnClickListener {
            val calendar = birthDate ?: Calendar.getInstance()
            DatePickerDialog(this, { _, year, month, day ->
                birthDate = Calendar.getInstance().apply { set(year, month, day) }
                birthDateView.error = null
                birthDateView.text = Utils.calendarToRealStrDate(birthDate!!)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        findViewById<View>(R.id.button_action).setOnClickListener {
            val date = birthDate
            if (date == null || countries == null) {
                birthDateView.error = getString(R.string.isEmpty)
                return@setOnClickListener
            }
            setResult(RESULT_OK, Intent()
                .putExtra("birthDate", date.timeInMillis)
                .putExtra("nationality", countries[nationality.selectedItemPosition].number)
                .putExtra("country", countries[country.selectedItemPosition].number))
            finish()
        }
    }
}
