/*
 * Collects app-wide helpers in one object. They cover date and time formatting, much of it pinned
 * to the Europe/Paris zone, card-brand detection from number prefixes, and lookups from codes or
 * names to drawables, colors and messages. They also cover Base64 and MD5 encoding, plus small
 * view, window and permission helpers. Most methods are stateless; the exceptions read or write
 * shared state held in prefs and Variables, and some need MainApplication.instance to be set.
 * Lookups return a sentinel instead of throwing: -1 for drawables, 0 for card logos, null for
 * messages. Top-level extensions at the end add window size, dp conversion, double storage in
 * SharedPreferences, scrolling and a snackbar shortcut.
 */
package fr.calnofen.allexi.utils

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.location.Address
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.MediaStore
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewAnimationUtils
import android.view.WindowManager
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebViewClient.ERROR_AUTHENTICATION
import android.webkit.WebViewClient.ERROR_BAD_URL
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
import android.webkit.WebViewClient.ERROR_FILE
import android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.webkit.WebViewClient.ERROR_IO
import android.webkit.WebViewClient.ERROR_PROXY_AUTHENTICATION
import android.webkit.WebViewClient.ERROR_REDIRECT_LOOP
import android.webkit.WebViewClient.ERROR_TIMEOUT
import android.webkit.WebViewClient.ERROR_TOO_MANY_REQUESTS
import android.webkit.WebViewClient.ERROR_UNKNOWN
import android.webkit.WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME
import android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.components.creditCard.CreditCardEditText
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.main.prefs
import fr.calnofen.allexi.utils.Variables.SPE.ID.PAYMENT
import fr.calnofen.allexi.utils.Variables.SPE.ID.VEHICLE
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.Scanner
import java.util.TimeZone
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Utils est une classe utilitaire.
 */
object Utils {

    /* ===---=== VARIABLES PRIVÉES ===---=== */
    private const val COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION
    /**
     * hasLocationPermission checks both location permissions, and holding either one is enough
     * there.
     */
    private const val FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION

    /**
     * Retourne le TimeZone de Paris
     * @return TimeZone
     */
    fun getParisTimeZone(): TimeZone {
        // A named zone follows daylight saving, so the offset is +01:00 in winter and +02:00 in
        // summer; the Paris-pinned formatters below all get their zone from here.
        return TimeZone.getTimeZone("Europe/Paris")
    }

    /**
     * Retourne l'e-mail de connexion
     */
    fun getLoginEmail(): String? {
        // The newer stored login e-mail wins; only when it is null is the legacy value, prefixed
        // by SSO type, used, so the result can still be null.
        return prefs.loginReqEmail ?: getOldEmail()
    }

    /**
     * The property getter would compile to getLoginEmail() and clash on the JVM with the function
     * above, hence the explicit getter name.
     */
    @get:JvmName("loginEmail")
    val loginEmail: String? get() = getLoginEmail()

    /**
     * Ancienne méthode pour récupérer l'e-mail du client,
     * préfixé selon le type de SSO
     */
    private fun getOldEmail(): String? {
        val email = prefs.loginEmail

        return when (prefs.ssoType) {
            "0" -> email
            "1" -> "1_$email"
            "2" -> "2_$email"
            else -> null
        }
    }

    /**
     * Retourne l'abréviation de la langue du système sur l'appareil
     * Par exemple : fr
     * @return String
     */
    fun getLangageIso639(): String {
        // Only the language part of the default locale: for fr_FR this gives "fr", while
        // getLangage keeps the country too.
        return Locale.getDefault().language
    }

    /**
     * Retourne la langue actuelle sur l'appareil
     * par exemple : fr_FR pour français de France
     * @return String
     */
    fun getLangage(): String {
        return Locale.getDefault().toString()
    }

    /**
     * Retourne l'heure donnée, avec le format suivant : "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ".
     * getParisTimeZone() permet de toujours récupérer l'heure de Paris
     */
    fun getTimeISO8601(time: Long): String {
        val tz: TimeZone = getParisTimeZone()
        val df: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault())
        // Without this line the formatter would use the device zone, so a phone set to another
        // zone would produce a different wall-clock time for the same instant.
        df.timeZone = tz
        return df.format(Date(time))
    }

    /**
     * Retourne la date d'il y a 7 jours sous le format suivant : "yyyy-MM-dd"
     */
    fun getTime7DaysEarlier(): String? {
        return try {
            val cal = Calendar.getInstance()
            // Calendar.add rolls over month and year boundaries, so from day 3 of a month it lands
            // on a day of the previous month; this uses the device zone, not Paris, and any
            // exception yields null.
            cal.add(Calendar.DATE, -7)
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)

        } catch (e: Exception) { null }
    }

    /**
     * Retourne la date actuelle sous le format suivant : "yyyy-MM-dd"
     */
    fun getTimeNow(): String? {
        return try {
            val cal = Calendar.getInstance()
            // Formats in the device zone, so near midnight this day can differ from the Paris day
            // produced by the Paris-pinned helpers.
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)

        } catch (e: Exception) { null }
    }

    /**
     * Retourne le timestamp actuel
     */
    fun getCurrentTimestamp(): Long {
        // Milliseconds since the Unix epoch, which do not depend on any time zone.
        return Date().time
    }

    /**
     * Renamed for the same reason as loginEmail: the default getter name would clash with
     * getCurrentTimestamp().
     */
    @get:JvmName("currentTimestamp")
    val currentTimestamp: Long get() = getCurrentTimestamp()

    /**
     * Retourne le [sessionToken] associé à une session. Ce dernier servira notamment pour
     * les requêtes PlacesAPI (auto complétion, récupérer un lieu via une place id...)
     */
    fun getSessionToken(): AutocompleteSessionToken? {
        // The token is created lazily and cached in Variables.PLACES, so every Places request
        // shares one session until the token is replaced.
        if (Variables.PLACES.sessionToken == null) {
            loge("Utils", "sessionToken = null, création d'un nouveau sessionToken")
            Variables.PLACES.sessionToken = AutocompleteSessionToken.newInstance()
        } else {
            loge("Utils", "Un sessionToken à été trouvé, récupération..")
        }

        return Variables.PLACES.sessionToken
    }

    /**
     * Remplace le sessionToken courant.
     * Seul le dernier sessionToken est utile pour afficher les résultats de l'auto complétion.
     */
    fun setSessionToken(value: AutocompleteSessionToken?) {
        // Passing null discards the cached token, so the next getSessionToken call creates a fresh
        // one.
        Variables.PLACES.sessionToken = value
    }

    /**
     * Both accessors are renamed because the default getSessionToken/setSessionToken JVM names
     * would clash with the two functions above.
     */
    var sessionToken: AutocompleteSessionToken?
        @JvmName("sessionToken") get() = getSessionToken()
        @JvmName("sessionToken") set(value) = setSessionToken(value)

    fun getApplicationName(context: Context): String {
        val applicationInfo: ApplicationInfo = context.getApplicationInfo()
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the manifest label is a literal rather than a resource, so
        // nonLocalizedLabel is read; otherwise the resource is resolved in the context's current
        // locale.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
            stringId
        )
    }

    fun md5(input: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            // Kotlin's toByteArray() encodes as UTF-8, so the same text hashes identically
            // whatever the device charset.
            digest.update(input.toByteArray())
            val messageDigest = digest.digest()
            // Signum 1 makes the 16-byte digest a non-negative number, so toString(16) produces no
            // minus sign.
            val bigInt = BigInteger(1, messageDigest)
            var hashtext = bigInt.toString(16)
            // toString(16) drops leading zeros: a digest whose first byte is 0x0A prints as 31 hex
            // digits, and this loop pads it back to the fixed 32.
            while (hashtext.length < 32) {
                hashtext = "0" + hashtext
            }
            return hashtext
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // Reached only when the MD5 algorithm is unavailable; callers then get an empty string
        // instead of an exception.
        return ""
    }

    fun toSpanned(txt: String): Spanned {
        // FROM_HTML_MODE_LEGACY on API 24+ parses the way the older single-argument call does, so
        // output matches across versions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(txt)
        }
    }

    fun hasLocationPermission(activity: Activity): Boolean {
        var hasPermission = true

        // The request is made only when neither permission is granted; coarse access alone already
        // gives a true result.
        if (ActivityCompat.checkSelfPermission(activity, FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(activity, COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false
            // The request is asynchronous: the answer reaches the activity's
            // onRequestPermissionsResult with request code 1, after this call has already returned
            // false.
            ActivityCompat.requestPermissions(activity, arrayOf(FINE_LOCATION, COARSE_LOCATION), 1)
            // The stored flag is cleared each time the check fails; this method never sets it back
            // to true.
            prefs.accessLocation = false
        }

        return hasPermission
    }

    @Throws(IOException::class)
    fun readEncodedJsonString(): String {
        // Needs MainApplication.instance to be set, otherwise the !! throws NullPointerException.
        val encodedJson = MainApplication.instance!!.resources.getString(R.string.countries_code)
        // The resource holds Base64 text. The decoded bytes are read as UTF-8.
        return String(Base64.decode(encodedJson, Base64.DEFAULT), StandardCharsets.UTF_8)
    }

    @Throws(UnsupportedEncodingException::class)
    fun encodeToBase64String(txt: String): String {
        // NO_WRAP keeps the encoded result on a single line with no trailing newline, however long
        // the input.
        return Base64.encodeToString(txt.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
    }

    @Throws(UnsupportedEncodingException::class)
    fun decodeBase64ToByteArray(base64: String): ByteArray {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which propagates to
        // the caller.
        return Base64.decode(base64, Base64.NO_WRAP)
    }

    @Throws(UnsupportedEncodingException::class)
    fun decodeBase64ToString(base64: String): String {
        // Decoded bytes are read as UTF-8; invalid byte sequences become replacement characters
        // rather than raising an error.
        return String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8)
    }

    fun screenSize(context: Activity) : Point {
        // Delegates to the WindowManager extension at the end of this file, which picks the API
        // matching the running Android version.
        return context.windowManager.currentWindowMetricsPointCompat()
    }

    @Suppress("DEPRECATION")
    fun wakeUpScreen(context: Activity) {
        val window = context.window

        // setShowWhenLocked and setTurnScreenOn exist only from API 27; older releases get the
        // same effect through window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Si la version du SDK utilisée est supérieure ou égale à Android 8.1,
            // allume immédiatement l'écran et affiche l'activité par dessus le lockscreen
            context.setShowWhenLocked(true)
            context.setTurnScreenOn(true)
        } else {
            // Sinon, allume l'écran et affiche l'activité par dessus le lockscreen
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?
        val isScreenOn = displayManager?.displays?.any { it.state != Display.STATE_OFF } ?: false

        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the screen on, and
            // ON_AFTER_RELEASE keeps it lit briefly after the lock ends.
            val wakeLock = powerManager?.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP
                    or PowerManager.ON_AFTER_RELEASE, "Utils")

            // The timeout releases the lock by itself after one second, so no release call is
            // needed.
            wakeLock?.acquire(1000)

            // A second, partial lock keeps the CPU awake for the same second and also expires on
            // its own.
            val relockWakeLock = powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Utils")
            relockWakeLock?.acquire(1000)
        }
    }

    fun getColorFromName(color: String): Int {
        // White is the fallback, so an unknown or differently cased name such as "bleu" yields
        // #FFFFFF.
        var out = "#FFFFFF"

        // Matching is exact and case-sensitive: most keys are upper case, but "claire" and
        // "sombre" are lower case; "BLEU AZUR" and "AZUR" give the same color.
        when (color) {
            "BLEU" -> out = "#0000FF"
            "BLEU NUIT" -> out = "#191970"
            "BLEU MARINE" -> out = "#000080"
            "BLEU CIEL" -> out = "#87CEEB"
            "BLEU TURQUOISE" -> out = "#40E0D0"
            "BLEU EAU" -> out = "#00FFFF"
            "BLEU AZUR" -> out = "#F0FFFF"
            "claire" -> out = "#F5F5F5"
            "sombre" -> out = "#696969"
            "NOIR" -> out = "#000000"
            "GRIS" -> out = "#808080"
            "ARGENT" -> out = "#c0c0c0"
            "ROUGE" -> out = "#e71837"
            "VERT" -> out = "#49b675"
            "VERT CITRON" -> out = "#9efd38"
            "CUIVRE" -> out = "#b36700"
            "FER" -> out = "#9fa3a2"
            "JAUNE" -> out = "#fce903"
            "CAFE" -> out = "#462E01"
            "ROSE" -> out = "#FFC0CB"
            "MAUVE" -> out = "#d473d4"
            "AZUR" -> out = "#F0FFFF"
            "BLANC" -> out = "#FFFFFF"
            "ORANGE" -> out = "#f39100"
            "VIOLET" -> out = "#EE82EE"
            "NOISETTE" -> out = "#955628"
            "MARRON" -> out = "#582900"
            "CREME" -> out = "#FDF1B8"
            "VANILLE" -> out = "#f9e7bd"
            "BEIGE" -> out = "#F5F5DC"
            "JAUNE OLIVE" -> out = "#9ACD32"
            "ACAJOU" -> out = "#88421d"
            "GRENAT" -> out = "#6e0b14"
        }

        // parseColor turns "#RRGGBB" into an opaque ARGB int, for example "#0000FF" becomes
        // 0xFF0000FF.
        return Color.parseColor(out)
    }

    fun getCardBrandFromStr(name: String) : Int {
        // Upper-casing lets "visa" and "Visa" match; any other brand gives 0, not the -1 used by
        // the drawable lookups further down.
        return when (name.uppercase(Locale.getDefault())) {
            "VISA" -> R.mipmap.visa_logo
            "MASTERCARD" -> R.mipmap.master_card_logo
            else -> 0
        }
    }

    fun getStrCardBrandFromNumber(number : String) : String? {
        // Maestro is tested first; its prefixes start with 50 or 6, so none overlaps the Visa 4 or
        // MasterCard 51-55 tests. Maestro needs 12 to 19 digits, Visa and MasterCard at least 7:
        // "4111111" is visa, "411111" gives null, and spaces in the number prevent any match.
        return if (number.matches("^(5018|5020|5038|6304|6759|6761|6763)[0-9]{8,15}\$".toRegex())) {
            // Check maestro
            "maestro"
        } else if (number.matches("^4[0-9]{6,}\$".toRegex())) {
            // Check visa
            "visa"
        } else if (number.matches("^5[1-5][0-9]{5,}$".toRegex())) {
            // Check MasterCard
            "mastercard"
        } else null
    }

    // On récupère une plage de chiffres comprit entre "[]"
    // par exemple : "[3-4]" deviendra "3-4"
    fun getHeaderPassengerText(txt: String?) : String? {
        if (txt == null) return null
        // Every run of non-digits acts as a separator, so only digit groups are read: "de 2 à 6
        // passagers" yields 2 and 6.
        val sc = Scanner(txt).useDelimiter("[^\\d]+")
        val result: MutableList<Int> = ArrayList()
        // hasNextInt is false at the end of input and also for a digit group too large for an Int,
        // which stops the reading there.
        while (sc.hasNextInt()) {
            result.add(sc.nextInt())
        }

        val builder = StringBuilder()

        if (result.size >= 1) {
            // Sinon on a une erreur
            for (i in result.indices) {
                // Each number gets a trailing dash, so [2, 6] builds "2-6-" and the substring
                // below trims it to "2-6"; a single number comes back alone.
                builder.append(result[i]).append("-")
            }
            // on supprime le « - »
            return builder.substring(0, builder.length-1)
        } else {
            // Text without any digit, including an empty string, gives a lone dash; only null
            // input gives null.
            return "-"
        }
    }

    fun getCardBrand(number: String): Int {
        // The MasterCard pattern covers prefixes 51-55 and the 2221-2720 range; its alternatives
        // are ungrouped, but matches() requires the whole string to fit one of them, so "2221000"
        // and "5100000" match while "2721000" gives 0.
        return if (number.matches("^4[0-9]{6,}\$".toRegex())) {
            // Check VISA
            R.mipmap.visa_logo
        } else if (number.matches("^5[1-5][0-9]{5,}|222[1-9][0-9]{3,}|22[3-9][0-9]{4,}|2[3-6][0-9]{5,}|27[01][0-9]{4,}|2720[0-9]{3,}\$".toRegex())) {
            // Check MasterCard
            R.mipmap.master_card_logo
        } else 0
    }

    // Retourne le type de carte au format attendu par l'api akoscb
    fun getAkosCbRequestCardType(number: String?): String? {
        // Same tests as getCardBrand, but the result is the brand name in capitals; null input and
        // unrecognised numbers both give null.
        return if (number == null) { null }
        else if (number.matches("^4[0-9]{6,}\$".toRegex())) {
            // Check VISA
            "VISA"
        } else if (number.matches("^5[1-5][0-9]{5,}|222[1-9][0-9]{3,}|22[3-9][0-9]{4,}|2[3-6][0-9]{5,}|27[01][0-9]{4,}|2720[0-9]{3,}\$".toRegex())) {
            // Check MasterCard
            "MASTERCARD"
        } else null
    }

    /* ===---=== MÉTHODE ===---=== */

    /**
     * Cache le clavier
     */
    fun hideSoftKeyboard(activity: Activity) {
        // Hiding needs the window token of the focused view; with no focused view nothing happens.
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null && imm.isActive && activity.currentFocus != null) {
            val view = activity.currentFocus
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        }
    }

    /**
     * Affiche le clavier
     */
    fun showSoftKeyboard(textView: CreditCardEditText?, activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null && imm.isActive && activity.currentFocus != null) {
            // Acts only when some view already has focus and the input method is active; the given
            // field is what is passed to showSoftInput.
            imm.showSoftInput(textView, 0)
        }
    }

    /**
     * Retourne une image en format Int représentant le type de paiement selon le code reçu.
     * Note : Si l'on ne trouve pas le code, on retourne -1 (valeur par défaut du programme)
     * @param paymentMethod : Int?
     * @return Int
     */
    fun getImgPaymentFromPaymentMethod(paymentMethod: Int?): Int {
        // -1 is the not-found value shared by the three drawable lookups here, so callers need to
        // test for it before using it as a resource.
        if (paymentMethod == null) return -1
        return when (paymentMethod) {
            // Codes share icons: both card codes use the card drawable, and cash and on-board
            // payment use the cash drawable.
            PAYMENT.CB, PAYMENT.CB_IN_APP -> R.drawable.ic_credit_card_24dp
            PAYMENT.EN_COMPTE -> R.drawable.ic_en_compte
            PAYMENT.ESPECES, PAYMENT.A_BORD -> R.drawable.ic_cash
            else -> -1
        }
    }

    /**
     * Retourne une img selon le code fonction associé au véhicule :
     *
     * code fonction :
     * break  = 11
     * mono   = 12
     * berline = 22 ou 64
     * van     = 23
     * pmr     = 4
     */
    fun getVehicleIconFromId(id: Int?) : Int {
        if (id == null) return -1
        return when (id) {
            VEHICLE.BREAK -> R.drawable.ic_type_break
            VEHICLE.MONOSPACE -> R.drawable.ic_type_mono
            VEHICLE.BERLINE -> R.drawable.ic_type_berline
            // GREEN reuses the berline drawable, so both vehicle codes show the same icon.
            VEHICLE.GREEN -> R.drawable.ic_type_berline
            VEHICLE.VAN -> R.drawable.ic_type_van
            VEHICLE.PMR -> R.drawable.ic_type_pmr
            else -> -1
        }
    }

    /**
     * Obtient l'icône contrainte selon une chaine en paramètre (prise depuis une des clef de contrainte)
     */
    fun getConstraintIcon(value: String?): Int {
        if (value == null) return -1
        // Keys match exactly, case included; "animaux"/"Pets" and "cb"/"credit_card" are
        // alternative spellings mapped to one icon each.
        return when (value) {
            "smoking" -> R.drawable.ic_smoking
            "smoke_free" -> R.drawable.ic_smoke_free
            "animaux", "Pets" -> R.drawable.ic_pets
            "aMEX" -> R.drawable.ic_amex
            "aero" -> R.drawable.ic_local_airport
            "AR1H" -> R.drawable.ic_clock_fast
            "disabled" -> R.drawable.ic_accessible
            "med" -> R.drawable.ic_local_hospital
            "RMQ" -> R.drawable.ic_truck_trailer
            "clim" -> R.drawable.ic_air_conditioner
            "group" -> R.drawable.ic_group_add
            "young" -> R.drawable.ic_child_care
            "delivery" -> R.drawable.ic_mailbox
            "cb", "credit_card" -> R.drawable.ic_credit_card
            else -> -1
        }
    }

    fun setImageConstraint(context: Context, resId: Int, color: Int, listener: View.OnClickListener?): View {
        val imageView = ImageView(context)
        imageView.setImageResource(resId)
        // color is a color resource ID resolved through ContextCompat; SRC_ATOP tints only the
        // drawable's non-transparent pixels, keeping its shape.
        imageView.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_ATOP)
        // A null listener leaves the view without a click handler.
        if (listener != null) imageView.setOnClickListener(listener)
        return imageView
    }

    fun setTextConstraint(context: Context, value: String?, color: Int, listener: View.OnClickListener?): View {
        val textView = TextView(context)
        textView.text = value
        // A fixed 110 dp width, converted by convertDpToPixel, gives every text constraint the
        // same horizontal space.
        textView.width = convertDpToPixel(110, context)
        textView.maxLines = 3
        textView.gravity = Gravity.CENTER
        textView.setTypeface(null, Typeface.BOLD)
        // Auto-sizing shrinks the text from 14 down to 8 dp in 1 dp steps so that up to three
        // lines fit the fixed width.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 8, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        textView.setTextColor(ContextCompat.getColor(context, color))
        if (listener != null) textView.setOnClickListener(listener)
        return textView
    }

    /**
     * [itemWidth] = La largeur en DP de chaque item (s'il est carré cela correspond à sa largeur et hauteur)
     * Retourne le nombre de colonnes, arrondi à l'entier le plus proche.
     */
    fun calculateNbOfColumns(context: Context, itemWidth: Int): Int {
        val displayMetrics = context.resources.displayMetrics
        // Dividing pixels by density gives the width in dp: 1080 px at density 2.625 is about 411
        // dp.
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        // With itemWidth 100 that is 4.11, rounded to 4 columns; a quotient of 4.6 would round up
        // to 5.
        val columns = (dpWidth / itemWidth).roundToInt()
        return columns
    }

    /**
     * Retourne le message qui doit être affiché selon le code donné en paramètre.
     * Par exemple : 1 retournera un texte en rapport avec une erreur de connexion à la base de données
     */
    fun errorMessage(context: Context?, error: Int) : String? {
        // A null context returns null before any lookup, the same result an unknown code gets.
        if (context == null) return null

        // Codes missing from the table, such as 6, 7 or 29 to 35, give null; 19, 20 and 21 share
        // one message.
        return when(error) {
            1  -> context.getString(R.string.database_connection)
            2  -> context.getString(R.string.taxi_parameters)
            3  -> context.getString(R.string.company_not_found)
            4  -> context.getString(R.string.company_disabled)
            5  -> context.getString(R.string.error_database_connection)
            8  -> context.getString(R.string.new_user_creation)
            9  -> context.getString(R.string.already_exist)
            10 -> context.getString(R.string.email_used_by_another_account)
            11 -> context.getString(R.string.phone_number_blacklisted)
            12 -> context.getString(R.string.sms_not_sent)
            13 -> context.getString(R.string.select_user_error)
            14 -> context.getString(R.string.user_doesnt_exist)
            15 -> context.getString(R.string.password_doesnt_match)
            16 -> context.getString(R.string.user_account_is_disabled)
            17 -> context.getString(R.string.account_not_activated)
            18 -> context.getString(R.string.mandatory_parameter)
            19 -> context.getString(R.string.update_account_error)
            20, 21 -> context.getString(R.string.update_account_error)
            22 -> context.getString(R.string.delete_account_error)
            23 -> context.getString(R.string.reservation_creation_error_2)
            24 -> context.getString(R.string.account_activation_error)
            25 -> context.getString(R.string.activation_code_mismatch)
            26 -> context.getString(R.string.cant_find_user_account)
            27 -> context.getString(R.string.activation_sending_reached_maximum)
            28 -> context.getString(R.string.login_error)
            36 -> context.getString(R.string.hours_of_operations_undefined)
            37 -> context.getString(R.string.hours_of_operations_error)
            38 -> context.getString(R.string.error_reading_google_api_key)
            39 -> context.getString(R.string.constraints_reading_error)
            41 -> context.getString(R.string.error_reading_station_list)
            42 -> context.getString(R.string.favorite_creation_error)
            43 -> context.getString(R.string.favorite_deletion_error)
            44 -> context.getString(R.string.favorites_reading_error)
            45 -> context.getString(R.string.company_recieve)
            46 -> context.getString(R.string.sector_recieve)
            54 -> context.getString(R.string.reservation_deletion_error)
            65 -> context.getString(R.string.dest_zone_error)
            66 -> context.getString(R.string.dest_error)
            else -> null
        }
    }

    // Utilise la densité d'une approximation densité de l'écran (dpi) selon l'appareil utilisé
    // Retourne la valeur en pixel qui doit être utiliser selon la valeur donnée en paramètre
    fun convertDpToPixel(dp: Int, context: Context): Int {
        // densityDpi over the 160 dpi baseline gives the scale, and the product is truncated: 110
        // dp at 420 dpi is 288.75, returned as 288 px.
        return (dp * (context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()
    }

    fun revealView(view: View?) {
        if (view == null) return
        // The circle is centred at the bottom middle of the view, and the radius reaches a top
        // corner, so the full circle just covers the view.
        val cx = view.width / 2
        val cy = view.height

        // For a 200 x 100 view, cx = 100 and cy = 100, giving a radius of about 141.4.
        val finalRadius = hypot(cx.toDouble(), cy.toDouble()).toFloat()
        val anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius)
        // The view is made visible before the animation starts, so the growing circle is drawn
        // from the first frame.
        view.visibility = View.VISIBLE
        anim.start()
    }

    fun unrevealView(view: View?) {
        if (view == null) return
        val cx = view.width / 2
        val cy = view.height

        val initialRadius = hypot(cx.toDouble(), cy.toDouble()).toFloat()
        val anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, 0f)
        // Cache la vue une fois l'animation terminée
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                view.visibility = View.INVISIBLE
            }
        })
        anim.start()
    }

    fun shakeError(): TranslateAnimation {
        // Offsets the view horizontally by up to 9 px; CycleInterpolator(2) turns the 400 ms into
        // two full sine swings to either side, ending back at rest. The caller still has to start
        // it, for example with View.startAnimation.
        val shake = TranslateAnimation(0f, 9f, 0f, 0f)
        shake.duration = 400
        shake.interpolator = CycleInterpolator(2f)
        return shake
    }

    fun convertMillisToHours(millis: Long?): Double {
        // The factor is 1 / 3,600,000 ms per hour: 5,400,000 ms gives 1.5. A null argument throws
        // NullPointerException through the !!.
        return millis!! * 2.7777777777778E-7
    }

    // Format attendu en argument : "yyyy-MM-dd'T'HH:mm:ss"
    fun strDateToTimestamp(strDate: String): Long {
        // The text is read as Paris wall-clock time whatever the device zone; unparseable text
        // returns 0, so callers see 0 as "no date". parse ignores trailing text after the seconds,
        // such as ".000Z".
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        sdf.timeZone = getParisTimeZone()
        return try {
            val date = sdf.parse(strDate)
            date?.time ?: 0
        } catch (e: ParseException) {
            loge("Utils", "Impossible de convertir la date en timestamp")
            0
        }
    }

    fun timeToStrDate(time: Long?): String {
        // Null input and any formatting failure both return the same fallback text.
        if (time == null) return "Date indisponible"
        return try {
            // The pattern comes from a string resource, so it can differ per language, and
            // MainApplication.instance must be set; format accepts the Long as a Number of
            // milliseconds.
            val sdf = SimpleDateFormat(MainApplication.instance!!.getString(R.string.str_date), Locale.getDefault())
            sdf.timeZone = getParisTimeZone()
            sdf.format(time)
        } catch (e: Exception) { loge("Utils", "Erreur conversion calendarToStrDate : " + e.message); "Date indisponible" }
    }

    fun strDateToRealStrDate(strDate: String): String {
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        // Parsing and re-formatting both use the Paris zone, so only the layout changes, not the
        // wall-clock time; the output pattern comes from a string resource.
        timestamp.timeZone = getParisTimeZone()
        return try {
            val date = timestamp.parse(strDate)
            val sdf = SimpleDateFormat(MainApplication.instance!!.getString(R.string.real_str_date), Locale.getDefault())
            sdf.timeZone = getParisTimeZone()
            // A null parse result makes the !! throw, and the general catch turns that into the
            // same fallback text.
            sdf.format(date!!)
        } catch (e: ParseException) {
            loge("Utils", "Impossible de convertir la date en string")
            return "Date indisponible"
        } catch (e: Exception) { return "Date indisponible" }
    }

    fun calendarToRealStrDate(date: Calendar): String {
        return try {
            // LLLL gives the full month name in its stand-alone form for the default locale; any
            // failure returns an empty string.
            val sdf = SimpleDateFormat("dd LLLL yyyy", Locale.getDefault())
            sdf.timeZone = getParisTimeZone()
            sdf.format(date.time)
        } catch (e: Exception) { loge("Utils", "Erreur conversion calendarToRealStrDate : " + e.message); "" }
    }

    // Convertir un timestamp long en mois et années pour la date d'expiration de la carte
    fun longToCbExpStrDate(longDate: Long?): String {
        if (longDate == null) return ""
        return try {
            val date = GregorianCalendar()
            // The calendar only holds the instant; the output keeps a two-digit month, a slash and
            // a two-digit year, read in the Paris zone.
            date.timeInMillis = longDate

            val sdf = SimpleDateFormat("MM/yy", Locale.getDefault())
            sdf.timeZone = getParisTimeZone()
            sdf.format(date.time)
        } catch (e: Exception) { loge("Utils", "Erreur conversion calendarToCbExpStrDate : " + e.message); "" }
    }

    fun calendarToAkosCBRequest(date: Calendar): String {
        return try {
            // Day precision only; the day is taken in Paris, which can differ from the calendar's
            // own zone near midnight.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.timeZone = getParisTimeZone()
            sdf.format(date.time)
        } catch (e: Exception) {
            loge("Utils", "calendarToAkosCBRequest() ERREUR : " + e.message)
            ""
        }
    }

    fun timeToAkosCBRequest(time: Long?): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.timeZone = getParisTimeZone()
            // format takes the Long as a Number of milliseconds; a null time makes format throw,
            // which is caught and gives an empty string.
            sdf.format(time)
        } catch (e: Exception) {
            loge("Utils", "calendarToAkosCBRequest() ERREUR : " + e.message)
            ""
        }
    }

    /**
     * Converti l'heure en millisecond à un format date lisible en String : yyyy-MM-dd HH:mm:ss
     * @return String?
     */
    fun timeMillisToStrDate(time: Long?): String? {
        if (time == null) return null
        return try {
            // Unlike the Paris-pinned helpers, this method, timeToBookingReadFormat,
            // getFormattedTime and getFormattedDate format in the device's time zone.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))
        } catch (e: Exception) { null }
    }

    /**
     * Converti l'heure en millisecond à un format date lisible en String : yyyy-MM-dd HH:mm
     * @return String?
     */
    fun timeToBookingReadFormat(time: Long?): String? {
        if (time == null) return null
        return try {
            val strTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(time))
            logw("Utils", "timeToBookingReadFormat : $strTime")
            strTime
        } catch (e: Exception) { null }
    }

    /**
     * Retourne le timestamp en long, en format heure lisible en String selon le format suivant :
     * HH:mm:ss
     * @return String
     */
    fun getFormattedTime(time: Long): String {
        val date = Date()
        date.time = time
        return (SimpleDateFormat("HH:mm:ss", Locale.getDefault())).format(date)
    }

    /**
     * Retourne le jour de la semaine selon la date reçu en paramètre
     * @return Int
     */
    fun getDay(time: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        // The message string is still built, calling timeMillisToStrDate, even though loge
        // discards it.
        loge("Utils", "getDay = ${timeMillisToStrDate(calendar.time.time)}")
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, computed in the device zone, which
        // is the numbering isAllowedDay expects.
        return calendar.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * Retourne true si l'heure courante est comprise entre l'heure de début (incluse) et de fin (exclue)
     * (par exemple "08:45:00 | 15:28:00").
     * L'heure est forcément définie avec ces deux positions ":"
     *
     * ATTENTION : L'heure de début doit avoir une heure inférieur à l'heure de fin !
     * (par exemple : "22:00:00 | 02:00:00" ne fonctionne pas)
     *
     * @return Boolean
     */
    @Throws(ParseException::class)
    fun isTimeBetweenTwoTime(initialTime: String?, finalTime: String?, currentTime: String): Boolean {
        logd("Utils", "Start date = $initialTime - current = $currentTime - end date = $finalTime")

        // All three strings must be zero-padded 24-hour HH:mm:ss; any null or malformed value,
        // such as "8:45:00", returns false without parsing.
        if (initialTime != null && initialTime.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])\$".toRegex()) &&
            finalTime != null && finalTime.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])\$".toRegex()) &&
            currentTime.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])\$".toRegex())) {

            // Each time is parsed onto the same epoch day in the default zone, so comparing the
            // calendars compares only clock times.
            val time1 = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).parse(initialTime)
            val calendar1 = Calendar.getInstance()
            calendar1.time = time1!!

            val time2 = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).parse(currentTime)
            val calendar2 = Calendar.getInstance()
            calendar2.time = time2!!

            val time3 = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).parse(finalTime)
            val calendar3 = Calendar.getInstance()
            calendar3.time = time3!!

            // With zero-padded HH:mm:ss, string order equals time order, so this detects an end
            // time earlier than the start.
            if (finalTime.compareTo(initialTime) < 0) {
                calendar3.add(Calendar.DATE, 1)
                calendar2.add(Calendar.DATE, 1)
            }

            val currentTime = calendar2.time
            // Half-open interval: for 08:45:00 to 15:28:00, a current time of 08:45:00 counts as
            // inside and 15:28:00 as outside.
            return (currentTime.after(calendar1.time) || currentTime.compareTo(calendar1.time) == 0) && currentTime.before(calendar3.time)
        }
        return false
    }

    /**
     * Retourne true si l'heure courante est comprise entre l'heure de début (incluse) et de fin (exclue)
     * Prend les millisecondes en ARGUMENT
     *
     * @param initialTime: Long || @param finalTime: Long || @param currentTime: Long
     *
     * @return Boolean
     */
    fun isTimestampBetweenTwoTimestamp(initialTime: Long?, finalTime: Long?, currentTime: Long?): Boolean {
        // The log line is built before the null check, which does not fail because
        // getFormattedDate returns null for null input.
        logd("Utils", "Start date = ${getFormattedDate(initialTime)} - current = ${getFormattedDate(currentTime)} - end date = ${getFormattedDate(finalTime)}")

        if (initialTime == null || finalTime == null || currentTime == null) return false

        val date1: Date = Date(initialTime)
        val calendar1 = Calendar.getInstance()
        calendar1.time = date1

        val time2 = Date(currentTime)
        val calendar2 = Calendar.getInstance()
        calendar2.time = time2

        val time3 = Date(finalTime)
        val calendar3 = Calendar.getInstance()
        calendar3.time = time3

        val currentTime = calendar2.time

        // Comparing these Dates equals comparing the raw milliseconds: with start 1000 and end
        // 2000, current 1000 gives true and current 2000 gives false.
        return (currentTime.after(calendar1.time) || currentTime.compareTo(calendar1.time) == 0) && currentTime.before(calendar3.time)
    }

    /**
     * Retourne la date au format dd-MM-yyyy HH:mm
     * @return String?
     */
    fun getFormattedDate(time: Long?): String? {
        if (time == null) return null

        val date = Date()
        date.time = time
        // Day-first layout in the device zone, unlike the year-first patterns used elsewhere in
        // this object.
        return (SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault())).format(date)
    }

    /**
     * Retourne true si le jour acceptée est le même que le jour actuelle
     * @return Boolean
     */
    fun isAllowedDay(allowedDays: Int?, dayOfWeek: Int) : Boolean {
        if (allowedDays == null) return false

        // dayOfWeek uses getDay's numbering. For example, allowedDays 4 with dayOfWeek 3 is true
        // and with 7 is false; codes other than 1 to 6 give false unless they equal 15.
        return when (allowedDays) {
            1 -> dayOfWeek == 1 // sunday
            2 -> dayOfWeek == 7 // saturday
            3 -> dayOfWeek == 1 || dayOfWeek == 7 // saturday and sunday
            4 -> dayOfWeek in 2..6 // monday to friday
            5 -> dayOfWeek in 1..6 // sunday to friday
            6 -> dayOfWeek in 2..7 // monday to saturday
            else -> allowedDays == 15 // 15 : tous les jours
        }
    }

    fun makeLinks(view: TextView, links: Map<String, View.OnClickListener>?) {
        // The copy is taken before the null check, but a null map returns before the view is
        // touched.
        val spannableString = SpannableString(view.text)
        links ?: return

        for ((link, listener) in links) {
            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    view.invalidate()
                    listener.onClick(widget)
                }
            }

            // Only the first occurrence of each link text becomes clickable; text not present in
            // the view is skipped without error.
            val startIndexOfLink = view.text.toString().indexOf(link, 0)
            if (startIndexOfLink >= 0) {
                spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // ClickableSpan only receives touches while the TextView uses LinkMovementMethod; without
        // it the links would not react.
        view.movementMethod = LinkMovementMethod.getInstance()
        // BufferType.SPANNABLE keeps the spans in the text the view stores.
        view.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    /**
     * Propose à l'utilisateur de lancer une autre application
     */
    fun startOtherApp(context: Activity, packageName: String) {
        // Non-cancelable, so back presses and outside touches do not close it; the user has to
        // pick one of the two buttons.
        val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(context, R.style.AlertDialogMaterialTheme))
        builder.setCancelable(false)

        builder.setTitle(context.getString(R.string.title_info))
        builder.setMessage(context.getString(R.string.desc_unauthorized))

        builder.setPositiveButton(context.getString(R.string.okay)) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()

            val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
                ?:
            Intent(Intent.ACTION_VIEW).apply {
                this.data = Uri.parse("market://details?id=$packageName")
            }

            // NEW_TASK starts the other app in its own task, separate from this one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launchIntent)

            // BROADCAST CODE
            // On envoit notre action personnalisée
            val intent = Intent("com.welremex.tessa.taxi_toulouse.destroyApp")
            // The custom action is broadcast after the launch; setPackage limits delivery to this
            // application's receivers.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
        builder.setNegativeButton(context.getString(R.string.exit)) { _: DialogInterface?, _: Int ->
            // BROADCAST CODE
            // On envoit notre action personnalisée
            val intent = Intent("com.welremex.tessa.taxi_toulouse.destroyApp")
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)

            // The second send repeats the action with no package set, so it goes out as an
            // implicit broadcast.
            val intent2 = Intent("com.welremex.tessa.taxi_toulouse.destroyApp")
            context.sendBroadcast(intent2)
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun getCityFromAddresses(addresses: List<Address>?): String? {
        // Returns the locality of the first address that has a non-empty one; null lists, empty
        // lists and lists with no locality all give null.
        if (addresses == null || addresses.isEmpty()) {
            return null
        }
        for (address in addresses) {
            if (address.locality != null) {
                val city = address.locality
                if (city.isNotEmpty()) {
                    return address.locality
                }
            }
        }
        return null
    }

    // Allow to decode a bitmap from a given content URI.
    fun decodeBitmap(contentResolver: ContentResolver, contentURI: Uri): Bitmap {
        // From API 28 ImageDecoder replaces the deprecated MediaStore call; in both branches, read
        // or decode failures reach the caller as exceptions.
        val bitmap: Bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // For API >= 28
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, contentURI))
        } else {
            // Before
            MediaStore.Images.Media.getBitmap(contentResolver, contentURI)
        }

        return bitmap
    }

    /**
     * On affectue un changement d'état si la fragment est celui utile à la commande de taxi
     */
    fun setIsCommandFragment(newState: Boolean) {
        // Sets a global flag in Variables that other code reads; the log call after it does
        // nothing.
        Variables.IS_COMMAND_FRAGMENT = newState
        logd("Utils", "IS_COMMAND_FRAGMENT = ${Variables.IS_COMMAND_FRAGMENT}")
    }

    /**
     * Gère les différentes erreurs http et retourne un message adapté
     */
    fun handleError(errorCode: Int): String? {
        // Keys are WebViewClient error constants as received in onReceivedError; the texts are
        // fixed English strings, not resources, and unknown codes give null.
        return when (errorCode) {
            ERROR_CONNECT                           -> { "Failed to connect to the server" }
            ERROR_UNKNOWN                           -> { "Generic error" }
            ERROR_HOST_LOOKUP                       -> { "Server or proxy hostname lookup failed" }
            ERROR_UNSUPPORTED_AUTH_SCHEME           -> { "Unsupported authentication scheme (not basic or digest)" }
            ERROR_AUTHENTICATION                    -> { "User authentication failed on server" }
            ERROR_TIMEOUT                           -> { "The server is taking too much time to communicate. Try again later." }
            ERROR_TOO_MANY_REQUESTS                 -> { "Too many requests during this load" }
            ERROR_IO                                -> { "The server failed to communicate. Try again later." }
            ERROR_UNSUPPORTED_SCHEME                -> { "unsupported scheme" }
            ERROR_FAILED_SSL_HANDSHAKE              -> { "Failed to perform SSL handshake" }
            ERROR_BAD_URL                           -> { "Check entered URL.." }
            ERROR_FILE                              -> { "Generic file error" }
            ERROR_FILE_NOT_FOUND                    -> { "File not found" }
            ERROR_REDIRECT_LOOP                     -> { "Too many redirects" }
            ERROR_PROXY_AUTHENTICATION              -> { "User authentication failed on proxy" }
            else -> null // Ne pas recevoir tout et n'importe quoi
        }
    }

    // Journalisation désactivée : ces méthodes n'écrivent rien
    fun logd(tag:String, message:String) {
    }

    /**
     * Though the bodies are empty, arguments are still evaluated before each call, so string
     * templates and calls inside them, like timeMillisToStrDate in getDay, still run.
     */
    fun loge(tag:String, message:String) {
    }

    fun logi(tag:String, message:String) {
    }

    fun logw(tag:String, message:String) {
    }
}

/**
 * Taille de la fenêtre en pixels : WindowMetrics depuis Android 11, taille réelle de l'écran avant
 */
fun WindowManager.currentWindowMetricsPointCompat(): Point {
    // From API 30 currentWindowMetrics gives the window bounds, system bars included; earlier
    // versions use getRealSize, which covers the whole physical display.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bounds = currentWindowMetrics.bounds
        Point(bounds.width(), bounds.height())
    } else {
        @Suppress("DEPRECATION")
        Point().also { defaultDisplay.getRealSize(it) }
    }
}

fun Context.convertDpToPx(dp: Float): Float {
    // Unlike convertDpToPixel, this keeps the fraction and uses the exact density: 16 dp at
    // density 2.625 gives 42.0.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}

// SharedPreferences n'a pas de type double : la valeur est stockée en long, sur ses 64 bits IEEE 754,
// comme le font BaseActivity.getDouble/putDouble.
fun SharedPreferences.getDouble(key: String, defaultValue: Double): Double {
    // The default is converted to bits as well, so an absent key returns defaultValue exactly; a
    // key stored as another type makes getLong throw ClassCastException.
    return Double.fromBits(getLong(key, defaultValue.toBits()))
}

fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor {
    // For example, 1.5 is stored as the long 4609434218613702656, its IEEE 754 bit pattern, and
    // getDouble turns it back into 1.5.
    return putLong(key, value.toRawBits())
}

/**
 * Fait défiler la vue jusqu'en bas. Retourne true si elle a dû défiler, false si elle y était déjà.
 */
fun scrollToBottom(scrollView: ScrollView): Boolean {
    // canScrollVertically(1) checks the downward direction; false means the content is already at
    // the bottom or fits without scrolling.
    if (!scrollView.canScrollVertically(1)) return false
    // fullScroll jumps to the end and may also move focus to the last focusable child.
    scrollView.fullScroll(View.FOCUS_DOWN)
    return true
}

fun View.snack(message: String) {
    // Wraps this view in the app's SnackBar component and shows the message with
    // Snackbar.LENGTH_LONG.
    SnackBar(this).show(message, Snackbar.LENGTH_LONG)
}
