package fr.calnofen.allexi.main

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.chip.Chip
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.model.Profile
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.Utils
import java.util.Date

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {
    private var mPaymentMethodCC: View? = null
    private var mPaymentMethodCCImage: ImageView? = null
    private var mPaymentMethodCCText: TextView? = null
    private var mPaymentMethodEnCompte: View? = null
    private var mPaymentMethodEnCompteImage: ImageView? = null
    private var mPaymentMethodEnCompteText: TextView? = null
    private var mPaymentMethodText: TextView? = null
    private var mPaymentMethodImage: ImageView? = null
    private var mPaymentAmexText: TextView? = null
    private var mPaymentAmexImage: ImageView? = null
    private var mPaymentEspecesText: TextView? = null
    private var mPaymentEspecesImage: ImageView? = null
    private var mPaymentCbOnBoardText: TextView? = null
    private var mPaymentCbOnBoardImage: ImageView? = null
    private lateinit var mCodePromoChip: Chip
    private lateinit var mCodePromoText: TextView
    private lateinit var mCodePromoSaisieLayout: View

    /**
     * Written only by activatePaiementEnCompte.
     */
    private var paymentInAccountActivated = false

    /**
     * Set by each select* method together with the "paiement_method" preference.
     */
    var selectedPaymentMethod: Int? = null

    // Promo code
    private fun reinitCodePromo() {
        // The chip and the input layout are shown one at a time; resetting hides the chip and
        // shows the input again.
        mCodePromoChip.visibility = View.GONE
        mCodePromoChip.text = null
        mCodePromoSaisieLayout.visibility = View.VISIBLE
    }

    /**
     * Shows the applied code in the chip and hides the input. It also clears the typed text and
     * any error, so a later reinitCodePromo starts from an empty field.
     */
    private fun setCodePromo(codePromo: String?) {
        mCodePromoChip.text = codePromo
        mCodePromoChip.visibility = View.VISIBLE
        mCodePromoSaisieLayout.visibility = View.GONE
        mCodePromoText.text = null
        mCodePromoText.error = null
    }


    /**
     * A non-zero company defaultPaymentOption always wins, since 0 means no company default is
     * set. Otherwise invoicing comes first, then in-app card, else -1 for no method. Invoicing
     * also depends on paymentInAccountActivated, which is only updated by
     * activatePaiementEnCompte.
     */
    private fun defaultMethodPayment(): Int {
        return if (ConfigData.currentCompanyConfig.settings.defaultPaymentOption != 0) ConfigData.currentCompanyConfig.settings.defaultPaymentOption
        else when {
            showPaiementEnCompte() && paymentInAccountActivated ->
                PAYMENT_EN_COMPTE
            showPaiementCbInApp() ->
                PAYMENT_CB_IN_APP
            else -> -1
        }
    }


    private fun defaultVehicleOption(): Int? = ConfigData.defaultVehicleOption


    /**
     * Restores the last saved method. If none is saved (-1) or ConfigData no longer allows it, the
     * company default is used instead. Each branch re-checks availability, and an unavailable
     * method clears the selection through onNoPaymentClick rather than keeping a stale one.
     */
    private fun selectDefaultPayment() {
        Utils.logd(TAG, "[PAYMENT] selectDefaultPayment")
        var paymentMethod = BaseActivity.mPreferences.getInt("paiement_method", -1)
        Utils.logd(
            TAG,
            "[PAYMENT] selectDefaultPayment | saved default payment : $paymentMethod"
        )

        // Computed before activatePaiementEnCompte runs below, so paymentInAccountActivated still
        // holds the result of the previous check, and on a new fragment it is false, so invoicing
        // cannot be chosen here as the company default.
        val defaultMethodPayment = defaultMethodPayment()
        Utils.logd(
            TAG,
            "[PAYMENT] selectDefaultPayment | company default payment : $defaultMethodPayment"
        )

        if (paymentMethod == -1 || !ConfigData.paymentIsAllowed(paymentMethod)) {
            Utils.logd(
                TAG,
                "[PAYMENT] selectDefaultPayment | saved default payment not valid, set company default payment"
            )
            paymentMethod = defaultMethodPayment
        } else {
            Utils.logd(TAG, "[PAYMENT] selectDefaultPayment | saved default payment valid")
        }

        Utils.logw(TAG, "[PAYMENT] Final default payment : $paymentMethod")
        when (paymentMethod) {
            PAYMENT_BORD -> if (showPaiementABord()) {
                selectPaiementABord()
            } else {
                onNoPaymentClick()
            }
            // Availability is checked against the current clock time.
            PAYMENT_EN_COMPTE -> if (showPaiementEnCompte() && activatePaiementEnCompte(Date().time)) {
                selectPaiementEnCompte()
            } else {
                onNoPaymentClick()
            }
            PAYMENT_ESPECES -> if (showPaiementEspeces()) {
                selectPaiementEspeces()
            } else {
                onNoPaymentClick()
            }
            PAYMENT_CB_ONBOARD -> if (showPaiementCbOnboard()) {
                selectPaiementCbOnBoard()
            } else {
                onNoPaymentClick()
            }
            PAYMENT_AMEX -> if (showPaiementAmex()) {
                selectPaiementAmex()
            } else {
                onNoPaymentClick()
            }
            PAYMENT_CB_IN_APP -> if (showPaiementCbInApp()) {
                // Passes true here, whereas a pick made through checkSelectedPayment passes false.
                selectPaiementCbInApp(true)
            } else {
                onNoPaymentClick()
            }
            else -> onNoPaymentClick()
        }

    }

    /**
     * Applies a method the user chose. An unavailable method only shows a toast and keeps the
     * current selection. -1 clears the selection, and null or any other unknown id is ignored.
     */
    private fun checkSelectedPayment(selectedPayment: Int?) {
        Utils.logw(TAG, "checkSelectedPayment : $selectedPayment")
        when (selectedPayment) {
            PAYMENT_BORD -> if (showPaiementABord()) {
                selectPaiementABord()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_EN_COMPTE -> if (showPaiementEnCompte() && activatePaiementEnCompte(Date().time)) {
                selectPaiementEnCompte()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_ESPECES -> if (showPaiementEspeces()) {
                selectPaiementEspeces()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_CB_ONBOARD -> if (showPaiementCbOnboard()) {
                selectPaiementCbOnBoard()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_AMEX -> if (showPaiementAmex()) {
                selectPaiementAmex()
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            PAYMENT_CB_IN_APP -> if (showPaiementCbInApp()) {
                selectPaiementCbInApp(false)
            } else {
                Toast.makeText(
                    activity,
                    getString(R.string.error_payment_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> if (selectedPayment == -1) {
                onNoPaymentClick()
            }
        }
    }

    /**
     * Invoicing is offered only for the default company, and only when the stored profile has
     * deferredPayment == 1. A missing "profile" preference hides it. The profile JSON is parsed
     * again on every call.
     */
    private fun showPaiementEnCompte(): Boolean {
        val profileString = BaseActivity.mPreferences.getString("profile", null)
        val jProfile: Profile? =
            if (profileString != null) Gson().fromJson(profileString, Profile::class.java) else null
        // chantierEnabled is always true. regleEnabled and profileEnabled only become true once a
        // profile exists, so typeEnabled decides the result.
        val chantierEnabled = true
        var typeEnabled = false
        var regleEnabled = false
        var profileEnabled = false
        Utils.logd(TAG, "[APP NATIONALE] showPaiementEnCompte() =  | current is default company : ${ConfigData.isDefaultCompany()}")
        if (ConfigData.isDefaultCompany()) {
            if (jProfile != null) {
                // Type trajet
                val deferredPayment: Int? = jProfile.deferredPayment
                typeEnabled = deferredPayment == 1

                // Règle Bord client trajet
                regleEnabled = true

                // Profile
                profileEnabled = true
            }
        }

        val show = chantierEnabled && typeEnabled && regleEnabled && profileEnabled
        Utils.logd(TAG, "[APP NATIONALE] showPaiementEnCompte() =  | show = $show")
        return show
    }

    private fun showPaiementABord(): Boolean {
        // Only the company payment config decides; the other two flags are always true.
        val paiementEnabled = ConfigData.getPaymentSpeFromId(PAYMENT_BORD) != null
        val regleBordClientEnabled: Boolean = true
        val chantierEnabled: Boolean = true
        return paiementEnabled && regleBordClientEnabled && chantierEnabled
    }

    private fun showPaiementCbInApp(): Boolean {
        val paiementEnabled = ConfigData.getPaymentSpeFromId(PAYMENT_CB_IN_APP) != null
        // Also needs the akosCbEnabled preference, on top of the company config.
        val regleBordClientEnabled: Boolean =
            prefs.akosCbEnabled
        val chantierEnabled: Boolean = true
        return paiementEnabled && regleBordClientEnabled && chantierEnabled
    }

    private fun showPaiementCbOnboard(): Boolean {
        // Type trajet
        val paiementTypeEnabled = ConfigData.getPaymentSpeFromId(PAYMENT_CB_ONBOARD) != null
        // Règle Bord client trajet
        val regleEnabled: Boolean = true

        return paiementTypeEnabled && regleEnabled
    }

    private fun showPaiementAmex(): Boolean {
        // Type trajet
        val paiementTypeEnabled = ConfigData.getPaymentSpeFromId(PAYMENT_AMEX) != null
        // Règle Bord client trajet
        val regleEnabled: Boolean = true
        return paiementTypeEnabled && regleEnabled
    }

    private fun showPaiementEspeces(): Boolean {
        // Type trajet
        return ConfigData.getPaymentSpeFromId(PAYMENT_ESPECES) != null
    }

    /**
     * Returns null when no "akoscb_user" value is stored.
     */
    private fun akosCbUser(): String? {
        return BaseActivity.mPreferences.getString("akoscb_user", null)
    }

    /**
     * Returns whether invoicing is usable at timeMillis and stores that result in
     * paymentInAccountActivated for defaultMethodPayment. Without a stored profile it returns
     * false and leaves the flag unchanged.
     */
    private fun activatePaiementEnCompte(timeMillis: Long): Boolean {
        val profileString =
            BaseActivity.mPreferences.getString("profile", null)
        val jProfile: Profile? =
            if (profileString != null) Gson().fromJson(
                profileString,
                Profile::class.java
            ) else null
        jProfile ?: return false
        // Stays false unless the day is allowed and, when timetables exist, at least one slot
        // contains the given time. A missing or empty timetable list opens the whole allowed day.
        var activated = false
        // Is Allowed date ?
        if (Utils.isAllowedDay(jProfile.allowedDays, Utils.getDay(timeMillis))) {
            // Is timetable ?
            if (jProfile.timetables?.items.isNullOrEmpty()) {
                activated = true
            } else {
                // The !! holds because the null-or-empty case is handled just above. The loop has
                // no break; a later slot that does not match cannot reset activated.
                for (timetable in jProfile.timetables?.items!!) {
                    if (Utils.isTimeBetweenTwoTime(timetable.start, timetable.end, Utils.getFormattedTime(timeMillis))) {
                        // Is allowed date && time
                        activated = true
                    }
                }
            }
        }
        Utils.loge(TAG, "Paiement en facturation " + if (activated) "activé" else "désactivé")
        paymentInAccountActivated = activated
        return activated
    }

    /**
     * Tints each option with the accent color when selected and the theme's normal control color
     * otherwise. Each select* caller passes exactly one true flag.
     */
    private fun updatePaymentUI(
        paiementABord: Boolean,
        paiementEspece: Boolean,
        paiementCbOnBoard: Boolean,
        paiementCbInApp: Boolean,
        paiementEnCompte: Boolean,
        paiementAmex: Boolean
    ) {
        mPaymentMethodText?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (paiementABord) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentMethodImage?.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                if (paiementABord) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentEspecesText?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (paiementEspece) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentEspecesImage?.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                if (paiementEspece) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentCbOnBoardText?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (paiementCbOnBoard) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentCbOnBoardImage?.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                if (paiementCbOnBoard) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentAmexText?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (paiementAmex) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        mPaymentAmexImage?.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                if (paiementAmex) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                    requireContext()
                )
            )
        )
        // When the in-app card option is disabled it is always grey, whatever paiementCbInApp
        // says.
        if (mPaymentMethodCC?.isEnabled == true) {
            mPaymentMethodCCImage?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    if (paiementCbInApp) R.color.colorAccent else ThemeUtils.getColorControlNormal(requireContext())
                )
            )
            mPaymentMethodCCText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (paiementCbInApp) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                        requireContext()
                    )
                )
            )
        } else {
            mPaymentMethodCCImage?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_450
                ), android.graphics.PorterDuff.Mode.SRC_ATOP
            )
            mPaymentMethodCCText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_450
                )
            )
        }
        // The same rule applies to invoicing: a disabled option is grey even when it is the
        // selected one.
        if (mPaymentMethodEnCompte?.isEnabled == true) {
            mPaymentMethodEnCompteText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (paiementEnCompte) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                        requireContext()
                    )
                )
            )
            mPaymentMethodEnCompteImage?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    if (paiementEnCompte) R.color.colorAccent else ThemeUtils.getColorControlNormal(
                        requireContext()
                    )
                )
            )
        } else {
            mPaymentMethodEnCompteText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_450
                )
            )
            mPaymentMethodEnCompteImage?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.grey_450
                )
            )
        }
    }

    /**
     * Each select* method persists its id so that selectDefaultPayment restores it next time. It
     * then recolors the options and updates the header. apply() writes the preference
     * asynchronously.
     */
    private fun selectPaiementABord() {
        Utils.loge(TAG, "selectPaiementABord()")
        BaseActivity.mPreferences.edit()
            .putInt("paiement_method", PAYMENT_BORD).apply()
        // Keeps the in-memory choice in step with the value just saved.
        selectedPaymentMethod = PAYMENT_BORD
        updatePaymentUI(
            paiementEspece = false,
            paiementABord = true,
            paiementCbOnBoard = false,
            paiementCbInApp = false,
            paiementEnCompte = false,
            paiementAmex = false
        )
        changeHeaderPaymentInfos(PAYMENT_BORD)
    }

    private fun selectPaiementEspeces() {
        Utils.loge(TAG, "selectPaiementEspeces()")
        BaseActivity.mPreferences.edit()
            .putInt("paiement_method", PAYMENT_ESPECES).apply()
        selectedPaymentMethod = PAYMENT_ESPECES
        updatePaymentUI(
            paiementEspece = true,
            paiementABord = false,
            paiementCbOnBoard = false,
            paiementCbInApp = false,
            paiementEnCompte = false,
            paiementAmex = false
        )
        changeHeaderPaymentInfos(PAYMENT_ESPECES)
    }

    private fun selectPaiementCbOnBoard() {
        Utils.loge(TAG, "selectPaiementCbOnBoard()")
        BaseActivity.mPreferences.edit()
            .putInt("paiement_method", PAYMENT_CB_ONBOARD).apply()
        selectedPaymentMethod = PAYMENT_CB_ONBOARD
        updatePaymentUI(
            paiementEspece = false,
            paiementABord = false,
            paiementCbOnBoard = true,
            paiementCbInApp = false,
            paiementEnCompte = false,
            paiementAmex = false
        )
        changeHeaderPaymentInfos(PAYMENT_CB_ONBOARD)
    }

    private fun selectPaiementAmex() {
        Utils.loge(TAG, "selectPaiementAmex()")
        BaseActivity.mPreferences.edit()
            .putInt("paiement_method", PAYMENT_AMEX).apply()
        selectedPaymentMethod = PAYMENT_AMEX
        updatePaymentUI(
            paiementEspece = false,
            paiementABord = false,
            paiementCbOnBoard = false,
            paiementCbInApp = false,
            paiementEnCompte = false,
            paiementAmex = true
        )
        changeHeaderPaymentInfos(PAYMENT_AMEX)
    }

    companion object {
        private const val TAG = "CommandFragment"
        /**
         * These ids are saved under "paiement_method" and matched against ConfigData, so changing
         * a value would misread choices already stored. None may be -1, which means no method, or
         * 0, which means no company default.
         */
        private const val PAYMENT_BORD = 24
        private const val PAYMENT_ESPECES = 21
        private const val PAYMENT_CB_ONBOARD = 3
        private const val PAYMENT_AMEX = 2
        private const val PAYMENT_EN_COMPTE = 1
        private const val PAYMENT_CB_IN_APP = 94
    }
}
