package fr.calnofen.allexi.adapter

import android.content.Context
import fr.calnofen.allexi.model.CountriesModel

/**
 * Pays et nationalité du compte : le nom du pays seul.
 */
class CountriesAccountAdapter(context: Context, countries: List<CountriesModel>?) :
    CountriesAdapter(context, countries, false)
