package fr.calnofen.allexi.utils

import fr.calnofen.allexi.model.CountriesModel
import org.json.JSONArray

/**
 * Liste des pays, lue depuis la ressource encodée R.string.countries_code et triée par nom
 */
class CountriesUtils {

    fun getCountries(): List<CountriesModel>? {
        return try {
            val jsonArray = JSONArray(Utils.readEncodedJsonString())
            val countries = ArrayList<CountriesModel>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val country = CountriesModel()
                country.number = jsonObject.getString("code")
                country.name = jsonObject.getString("name")
                country.dialCode = jsonObject.getString("dial_code")
                countries.add(country)
            }
            countries.sortedBy { it.name }
        } catch (e: Exception) {
            Utils.loge("CountriesUtils", "getCountries error : " + e.message)
            null
        }
    }

    /**
     * Position du pays dont le code ISO est donné, 0 s'il n'est pas dans la liste
     */
    fun getCountryPosition(countries: List<CountriesModel>?, iso: String): Int {
        val position = countries?.indexOfFirst { it.number == iso } ?: -1
        return if (position < 0) 0 else position
    }
}
