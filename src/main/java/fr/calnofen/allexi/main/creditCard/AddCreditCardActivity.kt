/*
 * Lets the user type the card number, holder name and expiry on the front of an on-screen card and
 * the CVV on its back, then validates them and registers the card through a chain of network
 * calls. Swipes and some validation failures flip the card using four reusable animator sets, and
 * mShowingBack records which side faces up. After the user accepts the pre-authorisation dialog,
 * registerCard, registerMangoPayCard, confirmCard and open3DS each start the next step from their
 * own success callback, and each failure shows an error toast and hides the loading overlay. The
 * result of the 3DS web view starts an application-level card check, and the activity then waits
 * for the resultCheckCard broadcast, whose receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package fr.calnofen.allexi.main.creditCard

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.ActivityAddCreditCardBinding

import fr.calnofen.allexi.components.creditCard.CreditCardEditText
import fr.calnofen.allexi.components.creditCard.CreditCardExpiryTextWatcher
import fr.calnofen.allexi.components.creditCard.CreditCardFormattingTextWatcher
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.main.WebViewActivity
import fr.calnofen.allexi.main.dialog.ToastErrorDialog
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.model.MangoPayCard
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.CreditCardUtils
import fr.calnofen.allexi.utils.FontTypeChange
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import java.util.LinkedHashMap

import org.json.JSONObject

class AddCreditCardActivity : FragmentActivity() {

    private lateinit var binding: ActivityAddCreditCardBinding

    private var fontTypeChange: FontTypeChange? = null
    private var etValidity: CreditCardEditText? = null
    private var etNumber: CreditCardEditText? = null
    private var etName: CreditCardEditText? = null
    private var etCvv: CreditCardEditText? = null
    private var cardTypeImg: ImageView? = null
    private var cardContainer: FrameLayout? = null
    private var backgroundTopCardFrontLayout: FrameLayout? = null
    private var backgroundCardFrontLayout: FrameLayout? = null
    private var backgroundTopCardBackLayout: FrameLayout? = null
    private var backgroundCardBackLayout: FrameLayout? = null
    private var cardFront: View? = null
    private var cardBack: View? = null
    private var cardFrontLayout: RelativeLayout? = null
    private var cardBackLayout: RelativeLayout? = null
    /**
     * The four animator sets are loaded once in loadAnimations and re-targeted before every flip,
     * so each one drives a single card face at a time.
     */
    private var mSetRightOut: AnimatorSet? = null
    private var mSetLeftIn: AnimatorSet? = null
    private var mSetLeftOut: AnimatorSet? = null
    private var mSetRightIn: AnimatorSet? = null
    /**
     * True while the back (CVV side) faces the user. Every flip method toggles it, and hideLoading
     * uses it to turn the card back to the front.
     */
    private var mShowingBack: Boolean = false

    /**
     * Previous and current brand codes reported by the number watcher. Both start null, and
     * setType compares them so that it skips the animation when the brand did not change.
     */
    private var lastCardType: Int? = null
    private var cardType: Int? = null
    /**
     * Set on the first successful server reply so that registerMangoPayCard can send this card's
     * number, expiry and CVV to the registration URL.
     */
    private var mangoPayCard: MangoPayCard? = null

    /**
     * Touch position and time at ACTION_DOWN. They are compared with x2, y2 and t2 at ACTION_UP to
     * tell taps from swipes.
     */
    private var x1 = 0f
    private var y1 = 0f
    private var t1: Long = 0

    private var x2 = 0f
    private var y2 = 0f
    private var t2: Long = 0

    /**
     * Returns the name with leading and trailing characters of code 32 or less removed, or null
     * when the field is missing. Example: "  AB CD \n" gives "AB CD". An empty or all-space field
     * gives "", because start moves past end and subSequence(start, start) is empty.
     */
    private val getCardName: String?
        get() {
            if (etName != null && etName!!.text != null) {
                var start = 0
                var end: Int = etName!!.text.toString().length - 1
                var zeroStart = true

                // While zeroStart is true, start moves forward past blanks. At the first visible
                // character the loop switches to moving end backwards and stops at the last
                // visible character.
                while (start <= end) {
                    val char: Char = if (zeroStart) etName!!.text.toString()[start] else etName!!.text.toString()[end]
                    val isSpaceOrControl = char.code <= 32

                    if (zeroStart) {
                        if (!isSpaceOrControl) {
                            zeroStart = false
                        } else {
                            ++start
                        }
                    } else {
                        if (!isSpaceOrControl) {
                            break
                        }
                        --end
                    }
                }
                return etName!!.text.toString().subSequence(start, end + 1).toString()
            }
            return null
        }
    /**
     * Strips the grouping spaces added by the formatting watcher, so "1234 5678" becomes
     * "12345678".
     */
    private val getCardNumber: String?
        get() {
            if (etNumber != null && etNumber!!.text != null) {
                return etNumber!!.text.toString().replace(" ", "")
            }
            return null
        }
    /**
     * Removes spaces and the slash, so "12 / 27" becomes "1227". That is the form checked by
     * isValidDate and sent as the expiry.
     */
    private val getCardValidity: String?
        get() {
            if (etValidity != null && etValidity!!.text != null) {
                return etValidity!!.text.toString().replace(" ", "").replace("/", "")
            }
            return null
        }
    /**
     * Uses the same trimming as getCardName, applied to the CVV field. checkEntries relies on the
     * result having length 0 for a blank field.
     */
    private val getCardCVV: String?
        get() {
            if (etCvv != null && etCvv!!.text != null) {
                var start = 0
                var end: Int = etCvv!!.text.toString().length - 1
                var zeroStart = true

                while (start <= end) {
                    val char: Char = if (zeroStart) etCvv!!.text.toString()[start] else etCvv!!.text.toString()[end]
                    val isSpaceOrControl = char.code <= 32

                    if (zeroStart) {
                        if (!isSpaceOrControl) {
                            zeroStart = false
                        } else {
                            ++start
                        }
                    } else {
                        if (!isSpaceOrControl) {
                            break
                        }
                        --end
                    }
                }
                return etCvv!!.text.toString().subSequence(start, end + 1).toString()
            }
            return null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The orientation no longer follows the sensor, so turning the device does not rotate the
        // card layout and its flip animations.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR

        binding = ActivityAddCreditCardBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        binding.toolbar.setNavigationOnClickListener { finish() }

        // The receiver is registered before any registration step can run, so a check result
        // broadcast during this activity's life reaches resultCheckCard.
        registerResultCheckCard()

        findViewById<Button>(R.id.btnValidate)?.setOnClickListener { checkEntries() }

        cardContainer = findViewById(R.id.fragment_container)
        cardBack = findViewById(R.id.card_back_new)
        cardFront = findViewById(R.id.card_front_new)
        cardFrontLayout = cardFront?.findViewById(R.id.card_front_layout)
        backgroundTopCardFrontLayout = cardFront?.findViewById(R.id.background_top_card_front_layout)
        backgroundCardFrontLayout = cardFront?.findViewById(R.id.background_card_front_layout)
        cardBackLayout = cardBack?.findViewById(R.id.card_back_layout)
        backgroundTopCardBackLayout = cardBack?.findViewById(R.id.background_top_card_back_layout)
        backgroundCardBackLayout = cardBack?.findViewById(R.id.background_card_back_layout)
        etNumber = cardFront?.findViewById(R.id.card_number)
        etName = cardFront?.findViewById(R.id.card_name)
        etValidity = cardFront?.findViewById(R.id.card_date)
        cardTypeImg = cardFront?.findViewById(R.id.ivType)
        etCvv = cardBack?.findViewById(R.id.card_cvv)

        fontTypeChange = FontTypeChange(this)
        etNumber?.typeface = fontTypeChange!!.getFontface(3)
        etName?.typeface = fontTypeChange!!.getFontface(3)
        etCvv?.typeface = fontTypeChange!!.getFontface(1)

        // Lets the front layout animate bounds changes of its children, not only views being added
        // or removed.
        cardFrontLayout?.layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)

        // The order matters. The watchers need etNumber, cardTypeImg and etValidity to be looked
        // up first, and the animator sets must exist before the touch listener can flip the card.
        setupEtNumber()
        setupEtValidity()
        loadAnimations()
        changeCameraDistance()

        cardContainer?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event == null) return false
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        x1 = event.x
                        y1 = event.y
                        t1 = System.currentTimeMillis()
                    }

                    MotionEvent.ACTION_UP -> {
                        x2 = event.x
                        y2 = event.y
                        t2 = System.currentTimeMillis()

                        // Example: a touch down at x=300 and up at x=120 within 400 ms is a
                        // leftward swipe, so x1 > x2 calls flipCardRight. The same motion taking
                        // 700 ms is ignored. A purely vertical swipe is also ignored, because
                        // neither x comparison holds.
                        if (x1 == x2 && y1 == y2 && t2 - t1 < CLICK_DURATION) {
                            // Click event has occurred
                        } else if (t2 - t1 < CLICK_DURATION) {
                            if (x1 > x2) flipCardRight()
                            else if (x2 > x1) flipCardLeft()
                        }
                    }

                    else -> return false
                }
                // Consuming ACTION_DOWN is what keeps the ACTION_UP of the same gesture coming to
                // this listener.
                return true
            }
        })

        binding.btnOk.setOnClickListener { finish() }

        // The enabled callback takes over the back action, so back only hides the keyboard. The
        // user leaves through the toolbar arrow, btnOk or the dialog's cancel button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Utils.hideSoftKeyboard(this@AddCreditCardActivity)
            }
        })
    }

    /**
     * The watcher reports a brand code as the number is typed. The callback moves the current code
     * into lastCardType before storing the new one, so that setType can tell whether the brand
     * changed.
     */
    private fun setupEtNumber() {
        if (etNumber != null) etNumber!!.addTextChangedListener(
            CreditCardFormattingTextWatcher(etNumber!!, cardTypeImg!!,
                object : CreditCardFormattingTextWatcher.CreditCardType {
                    override fun setCardType(type: Int) {
                        Utils.logd("Card", "setCardType: $type")
                        lastCardType = this@AddCreditCardActivity.cardType
                        this@AddCreditCardActivity.cardType = type
                        setType(type)
                    }
                })
        )
        etNumber?.requestFocus()
    }

    private fun setupEtValidity() {
        if (etValidity != null) etValidity!!.addTextChangedListener(CreditCardExpiryTextWatcher(etValidity!!))
    }

    /**
     * Called after both fields are updated. When lastCardType equals cardType it returns at once,
     * so typing more digits of the same brand does not replay the 900 ms animation. Example: a
     * first report of 1 changes null to 1 and reveals blue, and a second report of 1 finds 1 == 1
     * and returns. Codes other than 0, 1 and 2 change nothing.
     */
    fun setType(cardType: Int) {
        if (lastCardType == this.cardType) return
        // 0: unknown type, 1: Visa, 2: Mastercard
        when (cardType) {
            0 -> {
                // For an unknown brand, the coloured top layer shrinks away and is hidden with the
                // black background. The back face switches to black at once, without animation.
                circularUnreveal(backgroundTopCardFrontLayout, R.drawable.background_card_black)
                backgroundCardBackLayout?.setBackgroundResource(R.drawable.background_card_black)
                cardTypeImg?.setImageResource(android.R.color.transparent)
            }

            1 -> {
                circularReveal(backgroundTopCardFrontLayout, R.drawable.background_card_blue)
                backgroundCardBackLayout?.setBackgroundResource(R.drawable.background_card_blue)
                cardTypeImg?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@AddCreditCardActivity,
                        R.mipmap.visa_logo
                    )
                )
            }

            2 -> {
                circularReveal(backgroundTopCardFrontLayout, R.drawable.background_card_orange)
                backgroundCardBackLayout?.setBackgroundResource(R.drawable.background_card_orange)
                cardTypeImg?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@AddCreditCardActivity,
                        R.mipmap.master_card_logo
                    )
                )
            }
        }
    }

    /**
     * Posting defers the work until the layout has been measured, so width and height are real
     * values. The circle grows from radius 0 at the centre to the full width. For a 1000 by 600 px
     * layer, the radius of 1000 exceeds the 583 px distance from the centre to a corner, so the
     * new colour covers the whole layer.
     */
    private fun circularReveal(layout: FrameLayout?, toColor: Int) {
        layout?.post {
            val finalRadius = layout.width.toFloat()
            try {
                val anim: Animator = ViewAnimationUtils.createCircularReveal(
                    layout,
                    layout.width / 2,
                    layout.height / 2,
                    0f,
                    finalRadius
                )

                anim.addListener(object : AnimatorListenerAdapter() {
                    // The layer is shown and given its new background as the animation starts, so
                    // the colour spreads outward from the centre.
                    override fun onAnimationStart(animation: Animator) {
                        layout.visibility = View.VISIBLE
                        layout.background =
                            ContextCompat.getDrawable(this@AddCreditCardActivity, toColor)
                    }
                })
                anim.duration = 900
                anim.start()
            } catch (e: Exception) {
                Utils.loge(TAG, "Impossible de réaliser le circular reveal")
            }
        }
    }

    /**
     * Works as the reverse of circularReveal: the circle shrinks from the full width to 0 around
     * the centre, exposing whatever lies beneath the layer.
     */
    private fun circularUnreveal(layout: FrameLayout?, toColor: Int) {
        layout?.post {
            val initialRadius = layout.width.toFloat()
            try {
                val anim: Animator = ViewAnimationUtils.createCircularReveal(
                    layout,
                    layout.width / 2,
                    layout.height / 2,
                    initialRadius,
                    0f
                )

                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    // The background is swapped and the layer hidden only when the animation ends,
                    // so the layer keeps its old colour while shrinking.
                    override fun onAnimationEnd(animation: Animator) {
                        layout.background =
                            ContextCompat.getDrawable(this@AddCreditCardActivity, toColor)
                        layout.visibility = View.GONE
                    }
                })
                anim.duration = 900
                anim.start()
            } catch (e: Exception) {
                Utils.loge(TAG, "Impossible de réaliser le circular reveal")
            }
        }
    }

    /**
     * The checks run in a fixed order (number, brand, name, expiry, then CVV) and stop at the
     * first failure, each failure showing its own toast.
     */
    private fun checkEntries() {
        if (TextUtils.isEmpty(getCardNumber) || !CreditCardUtils.isValid(
                getCardNumber!!.replace(
                    " ",
                    ""
                )
            )
        ) {
            showErrorToast(getString(R.string.invalid_card_number))
        } else if (!CreditCardUtils.isValidType(cardType!!)) {
            showErrorToast(getString(R.string.invalid_card_number))
        } else if (TextUtils.isEmpty(getCardName)) {
            showErrorToast(getString(R.string.invalid_card_name))
        } else if (TextUtils.isEmpty(getCardValidity) || !CreditCardUtils.isValidDate(
                getCardValidity!!
            )
        ) {
            showErrorToast(getString(R.string.invalid_card_validity))
        } else if (getCardCVV!!.length in 1..2) {
            showErrorToast(getString(R.string.invalid_card_cvv))
            if (!mShowingBack) {
                flipCard()
                etCvv?.requestFocus()
            }
        } else {
            // For an empty CVV, a press while the front shows only turns the card to the CVV side.
            // A press while the back already shows gives the empty-CVV toast.
            if (TextUtils.isEmpty(getCardCVV) || getCardCVV!!.isEmpty()) {
                if (mShowingBack) {
                    showErrorToast(getString(R.string.invalid_card_cvv_empty))
                    etCvv?.requestFocus()
                } else {
                    flipCard()
                    etCvv?.requestFocus()
                }
            } else {
                showPreAutorizationDialog()
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its two buttons: accepting starts
     * runRegistration, and cancelling ends the activity.
     */
    private fun showPreAutorizationDialog() {
        val builder = MaterialAlertDialogBuilder(
            ContextThemeWrapper(this@AddCreditCardActivity, R.style.AlertDialogMaterialTheme)
        )

        val dialogView = View.inflate(this, R.layout.dialog_pre_authorization, null)
        builder.setView(dialogView)

        val dialog = builder.create()
        dialog.show()
        dialog.setCancelable(false)

        val actionButton = dialogView.findViewById<View>(R.id.button_action)
        val cancelButton = dialogView.findViewById<View>(R.id.cancel_action)

        actionButton.setOnClickListener {
            dialog.dismiss()
            runRegistration()
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
            finish()
        }
    }

    /**
     * Converts the numeric brand into the string form sent to the server, shows the loading
     * overlay, and starts the network chain with the current field values.
     */
    private fun runRegistration() {
        val id = this.cardType
        val type = CreditCardUtils.getCardTypeById(cardType)
        Utils.loge(TAG, "cardType id = $id - cardType str = $type")

        showLoading()
        registerCard(
            MangoPayCard(
                getCardName,
                CreditCardUtils.getCardTypeById(cardType),
                getCardCVV,
                getCardValidity,
                getCardNumber
            )
        )
    }

    private fun showErrorToast(desc: String?) {
        ToastErrorDialog(desc, this).show()
    }

    /**
     * Multiplying by density keeps the camera distance in proportion to the screen, for example
     * 24000 at density 3. This flattens the perspective of the rotation so the face does not
     * appear to swing toward the viewer.
     */
    private fun changeCameraDistance() {
        val distance = resources.displayMetrics.density * 8000
        cardFront?.cameraDistance = distance
        cardBack?.cameraDistance = distance
    }

    private fun loadAnimations() {
        mSetRightOut = AnimatorInflater.loadAnimator(
            this,
            R.animator.out_animation
        ) as AnimatorSet
        mSetLeftIn = AnimatorInflater.loadAnimator(this, R.animator.in_animation) as AnimatorSet
        mSetLeftOut = AnimatorInflater.loadAnimator(
            this,
            R.animator.left_out_animation
        ) as AnimatorSet
        mSetRightIn = AnimatorInflater.loadAnimator(
            this,
            R.animator.right_in_animation
        ) as AnimatorSet
    }

    /**
     * Used by validation and by hideLoading. It turns to the back with LeftOut and RightIn and to
     * the front with RightOut and LeftIn, moving focus to the CVV or number field to match.
     */
    private fun flipCard() {
        mShowingBack = if (!mShowingBack) {
            mSetLeftOut?.setTarget(cardFront)
            mSetRightIn?.setTarget(cardBack)
            mSetLeftOut?.start()
            mSetRightIn?.start()
            etCvv?.requestFocus()
            true
        } else {
            mSetRightOut?.setTarget(cardBack)
            mSetLeftIn?.setTarget(cardFront)
            mSetRightOut?.start()
            mSetLeftIn?.start()
            etNumber?.requestFocus()
            false
        }
    }

    /**
     * Used for a leftward swipe. It always applies LeftOut to the visible face and RightIn to the
     * hidden one, whichever side is showing.
     */
    private fun flipCardRight() {
        mShowingBack = if (!mShowingBack) {
            mSetLeftOut?.setTarget(cardFront)
            mSetRightIn?.setTarget(cardBack)
            mSetLeftOut?.start()
            mSetRightIn?.start()
            etCvv?.requestFocus()
            true
        } else {
            mSetLeftOut?.setTarget(cardBack)
            mSetRightIn?.setTarget(cardFront)
            mSetLeftOut?.start()
            mSetRightIn?.start()
            etNumber?.requestFocus()
            false
        }
    }

    /**
     * Used for a rightward swipe. It mirrors flipCardRight, using RightOut and LeftIn.
     */
    private fun flipCardLeft() {
        mShowingBack = if (!mShowingBack) {
            mSetRightOut?.setTarget(cardFront)
            mSetLeftIn?.setTarget(cardBack)
            mSetRightOut?.start()
            mSetLeftIn?.start()
            etCvv?.requestFocus()
            true
        } else {
            mSetRightOut?.setTarget(cardBack)
            mSetLeftIn?.setTarget(cardFront)
            mSetRightOut?.start()
            mSetLeftIn?.start()
            etNumber?.requestFocus()
            false
        }
    }

    /**
     * The stored isAkosCbUser flag chooses the endpoint: URL.CARDS when true, URL.AKOSCB_USER
     * otherwise. Only the second case adds birthDate, nationality and country from the saved user
     * JSON. With no saved user, the request is sent without those fields. If the JSON fails to
     * parse, the flow stops and hideLoading(true) reopens the keyboard on the number field.
     */
    private fun registerCard(card: MangoPayCard) {
        val isAkosCbUser = BaseActivity.mPreferences.getBoolean("isAkosCbUser", false)
        try {
            val builder = Network.Builder
                .post(if (isAkosCbUser) URL.CARDS else URL.AKOSCB_USER)
                .setTag(UrlTag.AKOSCB_REG_CREDIT_CARD)
                .addHeaders("Authorization", "Basic " + Network.getAuthStr())

            val params = LinkedHashMap<String, Any?>()
            if (!isAkosCbUser) {
                val akoscbUserStr = BaseActivity.mPreferences.getString("akoscb_user", null)
                if (akoscbUserStr != null) {
                    try {
                        val user = Gson().fromJson(akoscbUserStr, AkoscbUser::class.java)
                        params["birthDate"] = Utils.timeToAkosCBRequest(user.birthDate)
                        params["nationality"] = user.nationality
                        params["country"] = user.country
                    } catch (e: Exception) {
                        Utils.loge(
                            TAG,
                            "Une erreur est survenue lors du traitement de l'utilisateur AkosCb"
                        )
                        hideLoading(true)
                        return
                    }
                }
            }
            // LinkedHashMap keeps insertion order, so the JSON body lists the user fields before
            // type and alias.
            params["type"] = card.type
            params["alias"] = card.alias
            builder.addJSONObjectBody(JSONObject(params))

            Network
                .request(builder)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // Stored before the next step, because registerMangoPayCard reads the
                        // number, expiry and CVV from this field rather than from an argument.
                        mangoPayCard = card
                        registerMangoPayCard(response)
                    }

                    override fun onError(anError: ANError?) {
                        Utils.loge(
                            TAG,
                            "Erreur lors de l'enregistrement de la carte de crédit : ${anError?.message}"
                        )
                        showErrorToast(getString(R.string.error_3ds))
                        hideLoading()
                    }
                })
        } catch (e: Exception) {
            Utils.loge(
                TAG,
                "Erreur lors de l'enregistrement de la carte de crédit : ${e.message}"
            )
            showErrorToast(getString(R.string.error_3ds))
            hideLoading()
        }
    }

    /**
     * Reads id, cardRegistrationUrl, registrationData and accessKey from the reply, each null when
     * absent. The id is saved as the current card before the URL is checked. The form post sends
     * the card data to that URL, and its text reply becomes the registrationData passed to
     * confirmCard.
     */
    private fun registerMangoPayCard(response: JSONObject?) {
        val cardId = response?.optString("id", null)
        saveCard(cardId)

        val url = response?.optString("cardRegistrationUrl", null)
        val data = response?.optString("registrationData", null)
        val accessKey = response?.optString("accessKey", null)

        if (url == null) {
            Utils.loge(
                TAG,
                "L'URL d'enregistrement MangoPay est invalide"
            )
            showErrorToast(getString(R.string.error_3ds))
            hideLoading()
        } else {
            try {
                val builder = Network.Builder
                    .postNet(url)
                    .setTag(UrlTag.ABSORB_REG_MANGO_PAY_CARD)
                    .addBodyParameter("accessKeyRef", accessKey)
                    .addBodyParameter("data", data)
                    .addBodyParameter("cardCvx", mangoPayCard?.cardCvx)
                    .addBodyParameter("cardExpirationDate", mangoPayCard?.cardExpirationDate)
                    .addBodyParameter("cardNumber", mangoPayCard?.cardNumber)

                Network
                    .request(builder)
                    .getAsString(object : StringRequestListener {
                        override fun onResponse(response: String?) {
                            confirmCard(cardId, response)
                        }

                        override fun onError(anError: ANError?) {
                            Utils.loge(
                                TAG,
                                "Une erreur est survenue lors de l'enregistrement de la carte chez MangoPay"
                            )
                            showErrorToast(getString(R.string.error_3ds))
                            hideLoading()
                        }
                    })
            } catch (e: Exception) {
                Utils.loge(
                    TAG,
                    "Erreur lors de l'enregistrement de la carte de crédit chez MangoPay : ${e.message}"
                )
                showErrorToast(getString(R.string.error_3ds))
                hideLoading()
            }
        }
    }

    private fun saveCard(id: String?) {
        Variables.AKOSCB.CURRENT_CARD = id
    }

    /**
     * Posts the registration reply as a URL-encoded form, together with a fixed redirect address,
     * to a path built from URL.CARD, a slash and the card id, then URL.AKOSCB_CONFIRM. Example: id
     * "123" gives the CARD endpoint + "/123" + the confirm endpoint.
     */
    private fun confirmCard(cardId: String?, registrationData: String?) {
        try {
            val builder = Network.Builder
                .post(URL.CARD.endpoint + "/$cardId" + URL.AKOSCB_CONFIRM.endpoint)
                .setTag(UrlTag.AKOSCB_CONFIRM_CARD)
                .addHeaders("Authorization", "Basic " + Network.getAuthStr())
                .setContentType("application/x-www-form-urlencoded")
                .addUrlEncodeFormBodyParameter("registrationData", registrationData)
                .addUrlEncodeFormBodyParameter("redirectUrl", "http://app.example/cardConfirmed")

            Network
                .request(builder)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        saveCard(cardId)

                        val cardUrl = response?.getString("card3DSConfirmationUrl")
                        // When the returned 3DS URL already contains the redirect address, the
                        // code treats the card as not 3DS compatible and ends the flow with the
                        // error toast.
                        if (cardUrl != null && cardUrl.contains("http://app.example/cardConfirmed")) {
                            Utils.logw(
                                TAG,
                                "La carte de crédit n'est pas compatible 3DS"
                            )
                            showErrorToast(getString(R.string.error_3ds))
                            hideLoading()
                        } else {
                            Utils.logw(
                                TAG,
                                "3DS URL = $cardUrl"
                            )
                            // Any other URL is opened in WebViewActivity, and the loading overlay
                            // stays up until that activity returns.
                            open3DS(cardUrl)
                        }
                    }

                    override fun onError(anError: ANError?) {
                        Utils.loge(
                            TAG,
                            "Une erreur est survenue lors de la validation de la carte de crédit"
                        )
                        showErrorToast(getString(R.string.error_3ds))
                        hideLoading()
                    }
                })
        } catch (e: Exception) {
            Utils.loge(
                TAG,
                "Erreur lors de la validation de la carte de crédit : ${e.message}"
            )
            showErrorToast(getString(R.string.error_3ds))
            hideLoading()
        }
    }

    /**
     * Passes the URL as the card3DSConfirmationUrl extra and launches through the result launcher,
     * so the outcome comes back to url3DSConfirmationResultLauncher.
     */
    private fun open3DS(url: String?) {
        if (url == null) return
        val intent = Intent(this@AddCreditCardActivity.baseContext, WebViewActivity::class.java)
        intent.putExtra("card3DSConfirmationUrl", url)
        url3DSConfirmationResultLauncher.launch(intent)
    }

    /**
     * Covers the form with the loading view and hides the app bar and keyboard while the requests
     * run.
     */
    private fun showLoading() {
        binding.cardLoading.visibility = View.VISIBLE
        binding.appbar.visibility = View.GONE
        Utils.hideSoftKeyboard(this)
    }

    /**
     * Reverses showLoading. If the back is facing up, it flips the card to the front so a failed
     * attempt resumes on the number side. showKeyboard is true only when registerCard fails to
     * parse the saved user.
     */
    private fun hideLoading(showKeyboard: Boolean) {
        binding.cardLoading.visibility = View.GONE
        binding.appbar.visibility = View.VISIBLE
        if (showKeyboard) Utils.showSoftKeyboard(etNumber, this)
        if (mShowingBack) flipCard()
    }

    private fun hideLoading() { hideLoading(false) }

    /**
     * Builds the success screen: the status bar turns green and the confirmed overlay appears. The
     * activity then ends through btnOk.
     */
    private fun showConfirmed() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.green)
        binding.cardConfirmed.visibility = View.VISIBLE
        binding.appbar.visibility = View.GONE
        Utils.hideSoftKeyboard(this)
    }

    private fun showCardConfirmed() {
        hideLoading()
        showConfirmed()
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is being
     * constructed, before it starts, as the Activity Result API requires. RESULT_OK starts the
     * card check and keeps the loading overlay up. Any other result code, including backing out of
     * the web view, ends with the error toast.
     */
    private val url3DSConfirmationResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                checkCard()
                showLoading()
            } else {
                showErrorToast(getString(R.string.error_3ds))
                hideLoading()
            }
        }

    /**
     * BroadcastReceiver - CheckCard result
     */
    private val resultCheckCard: BroadcastReceiver = object : BroadcastReceiver() {
        // Only the resultCheckCard action is handled. A true "confirmed" extra shows the success
        // screen, and a false or missing one shows the error toast. Exceptions are caught and
        // logged.
        override fun onReceive(context: Context?, intent: Intent) {
            try {
                val action = intent.action
                if (action != null) {
                    when (action) {
                        "com.welremex.tessa.taxi_toulouse.resultCheckCard" -> {
                            val extras = intent.extras
                            if (extras?.getBoolean("confirmed") == true) {
                                showCardConfirmed()
                            } else {
                                showCardError()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Utils.loge(
                    TAG,
                    "ERREUR BroadcastEventReceiver resultCheckCard " + e.message
                )
            }
        }
    }

    /**
     * Register resultCheckCard
     */
    private fun registerResultCheckCard() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app. This is
        // called from onCreate and paired with unregisterResultCheckCard in onDestroy.
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.welremex.tessa.taxi_toulouse.resultCheckCard")
            ContextCompat.registerReceiver(
                this,
                resultCheckCard,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            Utils.loge(
                TAG,
                "Impossible d'enregistrer resultCheckCard : ${e.message}"
            )
        }
    }

    /**
     * Unregister resultCheckCard
     */
    private fun unregisterResultCheckCard() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example if
            // registration failed. That case is only logged at info level.
            unregisterReceiver(resultCheckCard)
        } catch (e: Exception) {
            Utils.logi(
                TAG,
                "resultCheckCard is already unregistered"
            )
        }
    }

    private fun showCardError() {
        showErrorToast(getString(R.string.error_3ds))
        hideLoading()
    }

    /**
     * Started after a successful 3DS step. The activity then waits on resultCheckCard for the
     * outcome, with the loading overlay still shown.
     */
    private fun checkCard() {
        MainApplication.runCheckCardThread()
    }

    override fun onDestroy() {
        super.onDestroy()
        Utils.hideSoftKeyboard(this)
        unregisterResultCheckCard()
    }

    companion object {
        /**
         * The maximum duration, in milliseconds, of a tap or swipe. Slower gestures neither count
         * as taps nor flip the card.
         */
        private const val CLICK_DURATION = 600
        private const val TAG = "AddCreditCardActivity"
    }
}
