/*
 * Feeds countries to an AdapterView through BaseAdapter, reusing recycled row views when given
 * one. A null list behaves as empty: getCount returns 0 and getItem returns null.
 */
package fr.calnofen.allexi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.CountriesModel

/**
 * Liste déroulante des pays : indicatif (country_code) et nom, ou le nom seul quand
 * withDialCode est faux (CountriesAccountAdapter).
 */
open class CountriesAdapter @JvmOverloads constructor(
    private val context: Context,
    private val countries: List<CountriesModel>?,
    private val withDialCode: Boolean = true
) : BaseAdapter() {

    override fun getCount(): Int = countries?.size ?: 0

    override fun getItem(position: Int): CountriesModel? = countries?.get(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_country, parent, false)
        // getView is only called for positions below getCount, so countries is not null here.
        // Visibility is set on every call, whatever state the recycled view had.
        val country = countries!![position]
        val code = view.findViewById<TextView>(R.id.country_code)
        code.text = country.dialCode
        code.visibility = if (withDialCode) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.name).text = country.name
        return view
    }
}
