package fr.calnofen.allexi.main

import android.graphics.Typeface
import android.location.Location
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.card.MaterialCardView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.adapter.EditableConstraintAdapter
import fr.calnofen.allexi.components.Searchbar
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.Taxi
import fr.calnofen.allexi.model.TaxiModel
import fr.calnofen.allexi.utils.MapUtils
import fr.calnofen.allexi.utils.Utils

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {

    /***********
     *  PANEL
     ***/
    private var mTypeBerline: View? = null
    private var mTypeBerlineText: TextView? = null
    private var mTypeBreak: View? = null
    private var mTypeBreakText: TextView? = null
    private var mTypeMonospace: View? = null
    private var mTypeMonospaceText: TextView? = null
    private var mTypeVan: View? = null
    private var mTypeVanText: TextView? = null
    private var mTypePmr: View? = null
    private var mTypePmrText: TextView? = null
    private var mTypeGreen: View? = null
    private var mTypeGreenText: TextView? = null

    private var mPaymentMethod: View? = null
    private var mPaymentMethodText: TextView? = null
    private var mPaymentEspeces: View? = null
    private var mPaymentEspecesText: TextView? = null
    private var mPaymentCbOnBoard: View? = null
    private var mPaymentCbOnBoardText: TextView? = null
    private var mPaymentAmex: View? = null
    private var mPaymentAmexText: TextView? = null
    private var mPaymentMethodCC: View? = null

    private var mAvailableCompaniesText: TextView? = null
    private var mAvailableCompaniesLayout: View? = null
    private var mCustomMsg: MaterialCardView? = null

    private var mSearchbar: Searchbar? = null

    private var constraintsRV: RecyclerView? = null

    /**
     * GMAPS
     */
    private var mMap: GoogleMap? = null
    /**
     * Holds the tracked taxi, its map marker, its stored coordinates and the time of the last
     * processed update.
     */
    private var mTaxiMarker: Taxi? = null

    /**
     * SERVICES
     */

    fun updateTaxiPos(taxiModel: TaxiModel) {

        var lat = taxiModel.driverLatitude
        var lng = taxiModel.driverLongitude

        Utils.logw("CommandFragment", "updateTaxiPos PANEL_CURRENT_PHASE = " + PANEL_CURRENT_PHASE)

        // Taxi positions are only applied when the phase is 4; any other phase returns before
        // newCameraCenter, so the camera is not recentred either.
        if (PANEL_CURRENT_PHASE == 4) {

            // A zero latitude or longitude is treated as no usable fix and ignored, which also
            // skips recentring the camera.
            if (lat == 0.0 || lng == 0.0) {
                return
            }

            // The marker is rebuilt whenever the Taxi, its map marker or either stored coordinate
            // is missing. If mMap is null the marker stays null, so the next update takes this
            // path again.
            if (mTaxiMarker == null || mTaxiMarker?.marker == null || mTaxiMarker?.latitude == null || mTaxiMarker?.longitude == null ) {
                val options = MarkerOptions().position(LatLng(lat, lng))
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi_test_6))
                options.title("Taxi")
                options.anchor(0.5f, 0.5f)
                // The first fix has no previous point to take a heading from, so a random bearing
                // is used and kept as startRotation.
                val randomBearing = MapUtils.getRandomBearing()
                options.rotation(randomBearing)
                // The first fix is timestamped here, so the next update measures elapsed time from
                // it.
                val taxi = Taxi(taxiModel.taxi, lat, lng, "", System.currentTimeMillis())
                taxi.startRotation = randomBearing
                mTaxiMarker = taxi
                mTaxiMarker?.marker = mMap?.addMarker(options)
            }
            else {

                val currentTime = System.currentTimeMillis()
                Utils.loge("CommandFragment", "============ [MODE SUIVI] [Taxi ${mTaxiMarker?.cabId}] ============")
                Utils.logd("CommandFragment", "old latitude = " + mTaxiMarker?.latitude + " / new latitude = " + lat)
                Utils.logd("CommandFragment", "old longitude = " + mTaxiMarker?.longitude + " / new longitude = " + lng)

                // The marker is only moved when both coordinates changed
                if (mTaxiMarker?.latitude == lat || mTaxiMarker?.longitude == lng) {
                    Utils.logw("CommandFragment", "La nouvelle localisation est identique à la précédente")
                }
                else {
                    // Elapsed time counts from the last processed update, not the last move,
                    // because currentTime is refreshed below even when the marker stays put.
                    val tempsEcoule = currentTime - mTaxiMarker?.currentTime!!
                    Utils.logd("CommandFragment", "old time = " + mTaxiMarker?.currentTime + " -  current time = " + currentTime + " donc temps écoulé = " + tempsEcoule)

                    // Elapsed time is converted to hours so the speed can be compared with the
                    // km/h threshold below.
                    val temps = Utils.convertMillisToHours(tempsEcoule)
                    Utils.logd("CommandFragment", "Time elapsed : $temps heures")

                    val vitesse = MapUtils.getSpeed(MapUtils.getDistanceFromLatLonInKm(mTaxiMarker?.latitude!!, mTaxiMarker?.longitude!!, lat, lng), temps)
                    Utils.logw("CommandFragment", "La vitesse est de ${vitesse}Km/h")

                    // At 10 or less the marker is neither moved nor rotated, which keeps small
                    // position jitter from animating it.
                    if (vitesse <= 10) {
                        Utils.logw("CommandFragment", "La vitesse est inférieure à 10 km/h")
                    }
                    else {
                        val finalLocation = Location("finalTaxiPosition")
                        finalLocation.latitude = lat
                        finalLocation.longitude = lng

                        // The bearing is computed before moveVehicle, so it runs from the position
                        // held before this move.
                        val bearingValue = MapUtils.getBearing(LatLng(mTaxiMarker?.latitude!!, mTaxiMarker?.longitude!!), LatLng(lat, lng))
                        Utils.logd("CommandFragment", "bearing = ${bearingValue}")

                        moveVehicle(mTaxiMarker!!, finalLocation)

                        // A NaN bearing is skipped and the marker keeps its current rotation.
                        if (!bearingValue.isNaN()) rotateMarker(mTaxiMarker!!, bearingValue)

                    }
                }

                // This runs for unchanged, slow and moved updates alike.
                mTaxiMarker?.currentTime = currentTime

            }


        }
        else {
            return
        }

        newCameraCenter()

    }

    private fun addConstraints() {

        // adjust grid column count according to screen size
        val selectedColumnWidth = 110
        // Without an application context the grid is left unconfigured and the list keeps its
        // previous state.
        val context = MainApplication.instance?.applicationContext

        if (context != null) {
            val gridCols = Utils.calculateNbOfColumns(context, selectedColumnWidth)
            constraintsRV?.layoutManager = GridLayoutManager(context, gridCols)
            val constraints = ConfigData.getCurrentCompanyConfig().constraints
            // An empty constraint list hides the list and sets no adapter.
            if (constraints.isEmpty()) {
                constraintsRV?.visibility = View.GONE
            } else {
                constraintsRV?.visibility = View.VISIBLE
                constraintsRV?.adapter = EditableConstraintAdapter(constraints, context)
            }
        }
    }



    /**
     * Each vehicle option is shown only when the config has an entry for its id. The config label
     * is used when present, otherwise the string resource.
     */
    private fun updateVehicles() {
        val berline = ConfigData.getVehicleSpeFromId(22)
        if (berline != null) {
            mTypeBerline?.visibility = View.VISIBLE
            Utils.logd("CommandFragment", "berline label = ${berline.label}")
            mTypeBerlineText?.text = berline.label ?: getString(R.string.car_type_berline)
        } else {
            mTypeBerline?.visibility = View.GONE
        }

        val breakTaxi = ConfigData.getVehicleSpeFromId(11)
        if (breakTaxi != null) {
            mTypeBreak?.visibility = View.VISIBLE
            Utils.logd("CommandFragment", "break label = ${breakTaxi.label}")
            mTypeBreakText?.text = breakTaxi.label ?: getString(R.string.car_type_break)
        } else {
            mTypeBreak?.visibility = View.GONE
        }

        val monospace = ConfigData.getVehicleSpeFromId(12)
        if (monospace != null) {
            mTypeMonospace?.visibility = View.VISIBLE
            mTypeMonospaceText?.text =  monospace.label ?: getString(R.string.car_type_mpv)
        } else {
            mTypeMonospace?.visibility = View.GONE
        }

        val van = ConfigData.getVehicleSpeFromId(23)
        if (van != null) {
            mTypeVan?.visibility = View.VISIBLE
            mTypeVanText?.text =  van.label ?: getString(R.string.car_type_van)
        } else {
            mTypeVan?.visibility = View.GONE
        }

        val pmr = ConfigData.getVehicleSpeFromId(4)
        if (pmr != null) {
            mTypePmr?.visibility = View.VISIBLE
            mTypePmrText?.text =  pmr.label ?: getString(R.string.car_type_pmr)
        } else {
            mTypePmr?.visibility = View.GONE
        }

        val greenTaxi = ConfigData.getVehicleSpeFromId(64)
        if (greenTaxi != null) {
            mTypeGreen?.visibility = View.VISIBLE
            mTypeGreenText?.text =  greenTaxi.label ?: getString(R.string.car_type_green)
        } else {
            mTypeGreen?.visibility = View.GONE
        }

        // The default is chosen last, after every option's visibility has been set.
        selectVehicleType(defaultVehicleOption())
    }

    private fun updatePayments() {
        updatePayment(
            24,
            mPaymentMethod,
            mPaymentMethodText,
            getString(R.string.payment_onboard)
        )
        updatePayment(
            21,
            mPaymentEspeces,
            mPaymentEspecesText,
            getString(R.string.payment_especes)
        )
        updatePayment(
            3,
            mPaymentCbOnBoard,
            mPaymentCbOnBoardText,
            getString(R.string.payment_cb_onboard)
        )
        updatePayment(
            2,
            mPaymentAmex,
            mPaymentAmexText,
            getString(R.string.payment_amex)
        )
        mPaymentMethodCC?.visibility =
                if (showPaiementCbInApp()) View.VISIBLE else View.GONE

        updatePaiementEnCompte()

        // The default is chosen only after every payment option's visibility has been set.
        selectDefaultPayment()
    }

    /**
     * Visibility and text come from the same lookup. When the payment is missing, the view is
     * hidden but still gets the default text.
     */
    private fun updatePayment(
        speId: Int,
        layout: View?,
        descLayout: TextView?,
        defaultDescTxt: String
    ) {
        val payment = ConfigData.getPaymentSpeFromId(speId)
        layout?.visibility = if (payment != null) View.VISIBLE else View.GONE
        descLayout?.text = if (payment != null) payment.label else defaultDescTxt
    }

    private fun updateAvailableCompanies() {
        if (ConfigData.getAvailableCompanies().isEmpty()) {
            mAvailableCompaniesText?.text = getString(R.string.no_company_available)
        } else {
            val builder =
                    SpannableStringBuilder().append(
                        getString(R.string.company_available_txt_1) +
                                " "
                    )
            val list = ConfigData.getAvailableCompanies()
            val suffix = " " + getString(R.string.company_available_txt_2) + " "
            list.forEachIndexed { index, company ->
                val spann = SpannableStringBuilder(company)
                // The spans are exclusive at both ends, so the separator appended after a name
                // does not pick up its bold style or colour.
                spann.setSpan(StyleSpan(Typeface.BOLD), 0, company.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spann.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorAccent)), 0, company.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.append( spann)
                // The separator goes only between names. For ["A", "B"] the text reads txt_1 + " A
                // " + txt_2 + " B", with no separator after B.
                if (index < list.size - 1) {
                    builder.append(suffix)
                }
            }
            mAvailableCompaniesText?.text = builder
        }
    }

    private fun updateDestHint() {
        if (ConfigData.destinationRequiered)
            mSearchbar?.setArriveeHint(getString(R.string.dest_address_req))
        else
            mSearchbar?.setArriveeHint(getString(R.string.dest_address))
    }

    private fun updateCompaniesLayout() {
        if (ConfigData.couvertureNationale) {
            mAvailableCompaniesLayout?.visibility = View.VISIBLE
        } else {
            mAvailableCompaniesLayout?.visibility = View.GONE
        }
    }

    private fun updateInfoMsgText() {
        val tv = mCustomMsg?.findViewById<TextView>(R.id.text)

        val finalMsg = ConfigData.messageAppNationale
        // A null or blank configured message falls back to the built-in string.
        if (finalMsg.isNullOrBlank()) {
            tv?.text = getString(R.string.app_nationale_info)
        } else {
            tv?.text = ConfigData.messageAppNationale
        }
    }


    /** END ---> PANEL
     */

    companion object {
        /**
         * Shared by every instance of this fragment, not held per instance.
         */
        private var PANEL_CURRENT_PHASE: Int = 0
    }


}
