/*
 * Turns a price-estimate JSON response into a CommandFragment's price views and, when enabled, a
 * route drawn on its map. Both callbacks run their work on the UI thread through the fragment's
 * activity, so nothing happens once the activity is null. On success the response is parsed with
 * Gson into EstimatePrice, priceId is set, the price texts are filled, and then the path and
 * duration are applied. Errors and JSON failures reset the same views to "unavailable". Every path
 * ends by hiding the loader, showing the container according to ConfigData.estimatePrice and
 * posting a panel height refresh.
 */
package fr.calnofen.allexi.main

import android.view.View
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.EstimatePrice
import fr.calnofen.allexi.utils.MapAnimator
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * updateDirection redraws the route and info windows, while updateTime only refreshes the
 * displayed time; time is passed to MapUtils together with the estimate's duration.
 */
class PriceEstimateListener(
    private val fragment: CommandFragment,
    private val updateDirection: Boolean,
    private val time: Long,
    private val updateTime: Boolean): JSONObjectRequestListener {
    override fun onResponse(response: JSONObject) {
        fragment.activity?.runOnUiThread {
            try {
                val est = Gson().fromJson(
                    response.toString(),
                    EstimatePrice::class.java
                )
                // With the estimator off, priceId is cleared and the price views are left
                // untouched, but the route handling below still runs.
                if(!ConfigData.estimatePrice){
                    fragment.priceId = null
                    Utils.logw("CommandFragment", "Estimateur de prix désactivé")
                }
                else{
                    fragment.priceId = est.id
                    Utils.logi("CommandFragment", "Estimateur de prix activé - priceId = ${fragment.priceId}")
                    // optString returns an empty string for a missing key, so the isNullOrEmpty
                    // test below also covers an absent display.
                    val display = response.optString("display")

                    // --- Prix : valeurs numériques ---
                    val low  = est.lowPriceRange
                    val high = est.highPriceRange

                    // A price is shown only when both bounds are present and non-zero and the
                    // server sent display text; otherwise the value reads "unavailable" and the
                    // description and info views are hidden.
                    if (low != null && low != 0.0 && high != null && high != 0.0 && !display.isNullOrEmpty()) {
                        fragment.priceDescTV?.visibility = View.VISIBLE

                        // --- Affichage selon type de sélection ---
                        var descKey: String =
                            if (low == high) {
                                // Equal bounds count as a fixed price, so the server's display
                                // string is used as is, and the info view appears only for the
                                // in-app card payment method.
                                fragment.priceValueTV?.text = display

                                // 94 : moyen de paiement qui affiche l'information complémentaire
                                if (fragment.selectedPaymentMethod == Variables.SPE.ID.PAYMENT.CB_IN_APP) {
                                    fragment.priceInfoTV?.visibility = View.VISIBLE
                                } else {
                                    fragment.priceInfoTV?.visibility = View.GONE
                                }

                                fragment.getString(R.string.fixed_price)
                            } else {
                                // Whole amounts drop their decimals, each bound on its own: for
                                // low 12.0 and high 18.5 the pattern is "%.0f€ - %.2f€", which
                                // with the French locale gives "12€ - 18,50€".
                                val highFormat = if (high % 1.0 == 0.0) "%.0f" else "%.2f"
                                val lowFormat = if (low % 1.0 == 0.0) "%.0f" else "%.2f"
                                val pattern = "$lowFormat€ - $highFormat€"
                                fragment.priceValueTV?.text = String.format(
                                    Locale.FRENCH,
                                    pattern,
                                    low,
                                    high
                                )
                                fragment.priceInfoTV?.visibility = View.GONE
                                fragment.getString(R.string.display_price_range)
                            }

                        // A known displayType from the server overrides the description chosen
                        // above; a null or unknown type keeps descKey.
                        fragment.priceDescTV?.text = when (est.displayType) {
                            "FLAT_RATE" -> fragment.getString(R.string.display_price_flat_rate)
                            "RANGE" -> fragment.getString(R.string.display_price_range)
                            "UNDERTAKE" -> fragment.getString(R.string.display_price_undertake)
                            else -> descKey
                        }
                    } else {
                        fragment.priceValueTV?.setText(R.string.unavailable)
                        fragment.priceDescTV?.visibility = View.GONE
                        fragment.priceInfoTV?.visibility = View.GONE
                    }
                }

                // The route needs both a path in the response and the company's showPath setting,
                // whether or not prices are shown.
                if (est.path != null && ConfigData.currentCompanyConfig.settings.showPath) {
                    if (updateDirection) {
                        fragment.clearPolylines()
                        // PolyUtil decodes the encoded polyline string into the list of
                        // coordinates that the animator draws.
                        val polyLine: MutableList<LatLng> =
                            PolyUtil.decode(est.path!!).toMutableList()
                        MapUtils.setInfoWindows(
                            fragment.requireContext(),
                            fragment.mMap!!,
                            fragment.mStartMarker?.position,
                            fragment.mEndMarker?.position,
                            time,
                            est.duration
                        )
                        MapAnimator.instance?.animateRoute(
                            fragment.mMap!!,
                            polyLine,
                            fragment.requireContext()
                        )
                    }
                    if (updateTime) {
                        // The time is refreshed only once a destination marker exists.
                        if (fragment.mEndMarker?.position != null) {
                            MapUtils.updateTime(fragment.requireContext(), time, est.duration)
                        }
                    }
                }
            } catch (e: JSONException) {
                fragment.priceValueTV?.setText(R.string.unavailable)
                fragment.priceId = null
                fragment.priceDescTV?.visibility = View.GONE
                fragment.priceInfoTV?.visibility = View.GONE
            }

            // Masquer le loader une fois terminé
            fragment.priceProgress?.visibility = View.GONE
            fragment.priceContainer?.visibility = if (ConfigData.estimatePrice) View.VISIBLE else View.GONE

            // Posting waits for the next layout pass, so the panel height is measured after the
            // visibility changes above.
            fragment.priceContainer?.post {
                fragment.refreshPanelHeight()
            }
        }
    }

    /**
     * A failed request resets the views exactly as a JSON failure does, and also hides the loader
     * here.
     */
    override fun onError(anError: ANError) {
        fragment.activity?.runOnUiThread {
            fragment.priceValueTV?.setText(R.string.unavailable)
            fragment.priceId = null
            fragment.priceDescTV?.visibility = View.GONE
            fragment.priceProgress?.visibility = View.GONE
            fragment.priceInfoTV?.visibility = View.GONE
            fragment.priceContainer?.visibility = if (ConfigData.estimatePrice) View.VISIBLE else View.GONE

            fragment.priceContainer?.post {
                fragment.refreshPanelHeight()
            }
        }
    }
}
