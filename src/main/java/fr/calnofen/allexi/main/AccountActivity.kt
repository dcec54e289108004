/*
 * Shows and edits the signed-in user's account profile, and uploads address, country, nationality,
 * birth date and identity-document images as one multipart request. onCreate fills the form from
 * default shared preferences; extra fields are shown and filled from a JSON user stored there only
 * when the "isAkosCbUser" flag is set. The document images live in shared slots under
 * Variables.AKOSCB.DOCUMENTS. The bottom sheet and the three result launchers fill these slots,
 * updateImages keeps the screen in step with them, and the submit button reads them back.
 * lastSelectedDocument must be set before a launcher result arrives, because each callback uses it
 * to choose the slot it updates.
 */
package fr.calnofen.allexi.main

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.ActivitySettingsAccountBinding
import fr.calnofen.allexi.adapter.CountriesAccountAdapter
import fr.calnofen.allexi.components.BottomSheetActionsDocument
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.model.CountriesModel
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.CountriesUtils
import fr.calnofen.allexi.utils.ExternalStorageUtil
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.snack
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Locale

class AccountActivity : AppCompatActivity() {

    // Data binding
    lateinit var binding: ActivitySettingsAccountBinding

    // Util
    private val countriesUtil: CountriesUtils by lazy { CountriesUtils() }
    /**
     * Lazy, so the preferences are only fetched once the activity has a context. They supply the
     * name, email, phone, user id and stored user JSON.
     */
    internal val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * Both lists are filled in onCreate before any spinner adapter is set. The country and
     * nationality getters below index into them.
     */
    private var mCountriesList: List<CountriesModel>? = null
    private var mNationalitiesList: List<CountriesModel>? = null
    private var birthDate: Calendar? = null
    private var lastSelectedDocument: DocumentType? = null
    private var bottomSheetActionsDocument: BottomSheetActionsDocument? = null

    /**
     * Maps the spinner's current position to its CountriesModel. It is null only while
     * mCountriesList has not yet been set. Its number is what gets sent as "country".
     */
    internal val country
        get() = mCountriesList?.get(binding.countries.selectedItemPosition)

    /**
     * Same lookup as country, on the separate nationality list and spinner. It supplies the
     * "nationality" upload field.
     */
    internal val nationality
        get() = mNationalitiesList?.get(binding.nationality.selectedItemPosition)

    // UI
    private var documentsOpen: Boolean = false

    /**
     * Sets up the form in a fixed order: read-only fields, spinners with a locale default, then
     * the optional profile block, watchers and listeners. Spinner selections made here can be
     * overridden later by the stored user's values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks the orientation, so a rotation does not recreate the activity while a picker,
        // bottom sheet or upload is open.
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        binding = ActivitySettingsAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        // The content root used as the anchor for snackbars. It is also handed to the response
        // listener.
        val rootLayout: ViewGroup? = this.window.decorView.findViewById(android.R.id.content)

        // Name, email and phone are filled with NORMAL buffers from stored preferences. Only the
        // address and birth-date fields take part in validation and upload.
        binding.name.setText(getString(R.string.full_name, prefs.getString("firstname", ""), prefs.getString("lastname", "")), TextView.BufferType.NORMAL)

        binding.email.setText(prefs.getString("email", ""), TextView.BufferType.NORMAL)

        binding.phone.setText(getString(R.string.full_mobile, prefs.getString("country", ""), prefs.getString("mobile", "")), TextView.BufferType.NORMAL)

        // Variables liées au countriesAdapter
        mCountriesList = countriesUtil.getCountries()
        // Declared var so the same name can hold the nationality adapter below.
        var countryAdapter = CountriesAccountAdapter(this, mCountriesList)
        binding.countries.adapter = countryAdapter
        val countryCode = Locale.getDefault().country
        // Preselects the device locale's country. If a stored user is loaded later, its country
        // replaces this choice.
        binding.countries.setSelection(countriesUtil.getCountryPosition(mCountriesList, countryCode))

        // Variables liées au nationalitiesAdapter
        mNationalitiesList = countriesUtil.getCountries()
        countryAdapter = CountriesAccountAdapter(this, mNationalitiesList)
        binding.nationality.adapter = countryAdapter
        binding.nationality.setSelection(countriesUtil.getCountryPosition(mNationalitiesList, countryCode))

        // Only users flagged in preferences see the birth date, address, flag and document
        // sections. For everyone else these views are hidden in the else branch.
        if (prefs.getBoolean("isAkosCbUser", false)) {
            binding.birthDateFloatLabel.visibility = View.VISIBLE
            binding.titleAddress.visibility = View.VISIBLE
            binding.addressLine1FloatLabel.visibility = View.VISIBLE
            binding.addressLine2FloatLabel.visibility = View.VISIBLE
            binding.addressFloatLabel.visibility = View.VISIBLE
            binding.layoutFlags.visibility = View.VISIBLE
            // The stored user is a JSON string. If it is missing, the extra fields stay empty and
            // the locale-based spinner selections are kept.
            val akoscbUserString = prefs.getString("akoscb_user", null)
            if (akoscbUserString != null) {
                // Any failure while parsing or filling the form is caught below and only logged.
                // Fields set before the failure keep their values.
                try {
                    val akoscbUser = Gson().fromJson<AkoscbUser>(akoscbUserString, AkoscbUser::class.java)

                    binding.addressLine1.setText(akoscbUser.addressLine1, TextView.BufferType.EDITABLE)
                    binding.addressLine2.setText(akoscbUser.addressLine2, TextView.BufferType.EDITABLE)
                    binding.zip.setText(akoscbUser.zip, TextView.BufferType.EDITABLE)
                    binding.city.setText(akoscbUser.city, TextView.BufferType.EDITABLE)
                    // The displayed birth date comes as text from the stored user. The Calendar
                    // used for the picker and the upload comes from its millisecond value, in the
                    // Paris time zone.
                    binding.birthDate.setText(akoscbUser.akosCbRequestBirthDate, TextView.BufferType.NORMAL)
                    akoscbUser.birthDate?.let { birthDate = Calendar.getInstance(Utils.getParisTimeZone()).apply { timeInMillis = it } }

                    val countryVal = akoscbUser.country
                    Utils.loge(TAG, "CountryVal = $countryVal")
                    // A non-empty stored country is upper-cased with the French locale before
                    // lookup. A null or empty value falls back to the device locale's country
                    // code.
                    var countryCode3 = if (countryVal != null && countryVal != "")
                        countryVal.uppercase(Locale.FRENCH)
                    else
                        Locale.getDefault().country
                    binding.countries.setSelection(this.countriesUtil.getCountryPosition(mCountriesList, countryCode3))

                    val nationalityVal = akoscbUser.nationality
                    // The nationality uses the same rule as the country: the stored value is
                    // upper-cased, or the locale default is used when it is empty.
                    countryCode3 = if (nationalityVal != null && nationalityVal != "")
                        nationalityVal.uppercase(Locale.FRENCH)
                    else
                        Locale.getDefault().country
                    binding.nationality.setSelection(this.countriesUtil.getCountryPosition(mNationalitiesList, countryCode3))

                    // UI de fin
                    val documents = akoscbUser.documents
                    // Maps the document review status to an icon, a label and a background. A null
                    // documents object, or any status not listed, shows the red "unknown" state.
                    when (documents?.status) {
                        "ACCEPTED" -> {
                            binding.documentsStateIcon.setImageResource(R.drawable.ic_check)
                            binding.documentsStateTxt.text = getString(R.string.validated)
                            binding.documentStateLayout.setBackgroundResource(R.drawable.square_rounded_green)
                        }
                        "BUSY" -> {
                            binding.documentsStateIcon.setImageResource(R.drawable.ic_access_time)
                            binding.documentsStateTxt.text = getString(R.string.pending)
                            binding.documentStateLayout.setBackgroundResource(R.drawable.square_rounded_orange)
                        }
                        "REFUSED" -> {
                            binding.documentsStateIcon.setImageResource(R.drawable.ic_error)
                            binding.documentsStateTxt.text = getString(R.string.refused)
                            binding.documentStateLayout.setBackgroundResource(R.drawable.square_rounded_red)
                        }
                        else -> {
                            binding.documentsStateIcon.setImageResource(R.drawable.ic_error)
                            binding.documentsStateTxt.text = getString(R.string.unknown)
                            binding.documentStateLayout.setBackgroundResource(R.drawable.square_rounded_red)
                        }
                    }
                    val refusedReason: String? = documents?.refusedReason
                    val refusedMessage: String? = documents?.refusedMessage
                    // The refusal block is hidden only when both the reason and the message are
                    // blank. If either one is present the block is shown. An untranslatable reason
                    // falls back to a fixed French text.
                    if (refusedMessage.isNullOrBlank() && refusedReason.isNullOrBlank()) {
                        binding.refusedLayout.visibility = View.GONE
                        binding.divider.visibility = View.GONE
                    }
                    else {
                        binding.refusedLayout.visibility = View.VISIBLE
                        binding.divider.visibility = View.VISIBLE
                        binding.refusedReason.text = AkosCbRequest.translateError(refusedReason) ?: "Erreur inconnue"
                        binding.refusedMessage.text = refusedMessage
                    }
                } catch (e: Exception) {
                    Utils.loge(TAG, "Une erreur est survenue lors du traitement de l'utilisateur AkosCB")
                }
            }
        } else {
            // Non-flagged users also lose the document header and body, so the expand/collapse and
            // document handlers below can never be reached.
            binding.birthDateFloatLabel.visibility = View.GONE
            binding.documentsLayoutLayout.visibility = View.GONE
            binding.documentsLayout.visibility = View.GONE
            binding.titleAddress.visibility = View.GONE
            binding.addressLine1FloatLabel.visibility = View.GONE
            binding.addressLine2FloatLabel.visibility = View.GONE
            binding.addressFloatLabel.visibility = View.GONE
            binding.layoutFlags.visibility = View.GONE
        }

        // The watchers are attached after the fields are filled, so loaded values get no icons
        // until the user edits them. addressLine2 gets no watcher, clear icon or validation.
        binding.addressLine1.addTextChangedListener(loginTextWatcher(binding.addressLine1))
        binding.zip.addTextChangedListener(loginTextWatcher(binding.zip))
        binding.city.addTextChangedListener(loginTextWatcher(binding.city))
        binding.birthDate.addTextChangedListener(loginTextWatcher(binding.birthDate))

        // The touch listeners clear a field when its right-hand drawable is tapped. That drawable
        // is set by the watchers above.
        binding.addressLine1.setOnTouchListener(myAccountTouchListener(binding.addressLine1))
        binding.zip.setOnTouchListener(myAccountTouchListener(binding.zip))
        binding.city.setOnTouchListener(myAccountTouchListener(binding.city))
        binding.birthDate.setOnTouchListener(myAccountTouchListener(binding.birthDate))

        // This one Calendar, the birth date shown (today when there is none), is the starting date
        // of the picker and receives the chosen date. It is also sent as birthDate and handed to
        // the response listener. birthDate holds a reference to it, not a copy.
        val calendar = birthDate ?: Calendar.getInstance()

        // DatePickerDialog reports the month as zero-based, which matches Calendar.MONTH, so it is
        // written back directly. For example, picking 5 March 1990 sets YEAR=1990, MONTH=2, DAY=5.
        val birthDateDialog = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            try {
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                binding.birthDate.setText(Utils.calendarToRealStrDate(calendar))
                birthDate = calendar
            } catch (e: Exception) {
                Utils.loge(TAG, "Une erreur est surevenue lors de la conversion de la date sélectionnée")
                Toast.makeText(applicationContext, "Une erreur est survenue lors du traitement de la date.", Toast.LENGTH_LONG).show()
            }
        }

        // The picker opens on the calendar's current fields, so after a first pick it reopens on
        // the chosen date.
        binding.birthDate.setOnClickListener {
            DatePickerDialog(this, birthDateDialog,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        binding.buttonCancel.setOnClickListener {
            finish()
        }

        // Submission steps: validate the four required fields, require a stored user id, lock the
        // UI, build a multipart request with the form values and the chosen document files, then
        // send it with progress reporting.
        binding.buttonAction.setOnClickListener {
            if (!isValid()) return@setOnClickListener

            try {
                // -1 is the default used when "usr_id" is absent. In that case nothing is sent and
                // the progress UI is never shown.
                val userId = prefs.getInt("usr_id", -1)
                if (userId == -1) {
                    Utils.loge(TAG, "Erreur lors de la mise à jour du profil")
                    return@setOnClickListener
                }

                setProgress(true)
                // The path is the user endpoint, a slash, the numeric id and the update endpoint.
                // For id 42 it reads user endpoint + "/42" + update endpoint.
                val request = Network.Builder.upload(URL.AKOSCB_USER.endpoint+"/"+userId+URL.AKOSCB_UPDATE.endpoint)
                    .setTag(UrlTag.AKOSCB_UPDATE)
                    .addHeaders("Authorization", "Basic ${Network.getAuthStr()}")
                    .setContentType("multipart/form-data")
                    .addMultipartParameter("addressLine1", binding.addressLine1.text.toString())
                    .addMultipartParameter("addressLine2", binding.addressLine2.text.toString())
                    .addMultipartParameter("zip", binding.zip.text.toString())
                    .addMultipartParameter("city", binding.city.text.toString())
                    .addMultipartParameter("country", country?.number)
                    .addMultipartParameter("nationality", nationality?.number)
                    .addMultipartParameter("birthDate", Utils.calendarToAkosCBRequest(calendar))

                // Only the files for the checked identity type are attached, and only the slots
                // that hold a file. If neither radio button is checked, no file is sent.
                when (binding.selectIdentityLayout.checkedRadioButtonId) {
                    R.id.cni -> {
                        Utils.loge(TAG, "cni checked")
                        val cniRecto = Variables.AKOSCB.DOCUMENTS.cniRecto.file
                        cniRecto?.run {
                            request.addMultipartFile("cniRecto", this)
                        }
                        val cniVerso = Variables.AKOSCB.DOCUMENTS.cniVerso.file
                        cniVerso?.run {
                            request.addMultipartFile("cniVerso", this)
                        }
                    }
                    R.id.passport -> {
                        Utils.loge(TAG, "passport checked")
                        val passport = Variables.AKOSCB.DOCUMENTS.passeport.file
                        passport?.run {
                            request.addMultipartFile("passport", this)
                        }
                    }
                }
                Network.request(request)
                    .setUploadProgressListener { bytesUploaded, totalBytes ->
                        if (binding.progressAkoscbuser.isIndeterminate) {
                            binding.progressAkoscbuser.isIndeterminate = false
                        }
                        val percentage: Int = ((bytesUploaded * 100) / totalBytes).toInt()
                        binding.progressAkoscbuser.progress = percentage
                    }
                    .getAsOkHttpResponse(AccountUpdateResponseListener(this, calendar, rootLayout))
            } catch (e: Exception) {
                // On a build or dispatch failure the button is re-enabled and the bar hidden
                // before the snackbar is shown.
                setProgress(false)
                Utils.loge(TAG, "Erreur lors de la mise à jour du profil : ${e.message}")
                rootLayout?.snack("Une erreur est survenue lors de la mise à jour de votre compte")
            }
        }

        // Each document layout records which slot is being edited before it opens the bottom
        // sheet. The launcher callbacks read that choice to know where a picked or captured image
        // belongs.
        binding.cniRectoLayout.setOnClickListener {
            lastSelectedDocument = DocumentType.CNI_RECTO
            bottomSheetActionsDocument = BottomSheetActionsDocument.newInstance(this, Variables.AKOSCB.DOCUMENTS.cniRecto)
            bottomSheetActionsDocument?.show(supportFragmentManager, "bottomSheetActionsDocument")
        }
        binding.cniVersoLayout.setOnClickListener {
            lastSelectedDocument = DocumentType.CNI_VERSO
            bottomSheetActionsDocument = BottomSheetActionsDocument.newInstance(this, Variables.AKOSCB.DOCUMENTS.cniVerso)
            bottomSheetActionsDocument?.show(supportFragmentManager, "bottomSheetActionsDocument")
        }
        binding.passportLayout.setOnClickListener {
            lastSelectedDocument = DocumentType.PASSPORT
            bottomSheetActionsDocument = BottomSheetActionsDocument.newInstance(this, Variables.AKOSCB.DOCUMENTS.passeport)
            bottomSheetActionsDocument?.show(supportFragmentManager, "bottomSheetActionsDocument")
        }

        // The two radio buttons switch between the two identity-card sides and the passport, so
        // only one identity type can be edited at a time.
        binding.selectIdentityLayout.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.cni -> {
                    binding.cniRectoLayout.visibility = View.VISIBLE
                    binding.cniVersoLayout.visibility = View.VISIBLE
                    binding.passportLayout.visibility = View.GONE
                }
                R.id.passport -> {
                    binding.cniRectoLayout.visibility = View.GONE
                    binding.cniVersoLayout.visibility = View.GONE
                    binding.passportLayout.visibility = View.VISIBLE
                }
            }
        }

        // The state-list icon is put in the unchecked (collapsed) state. The minus sign on
        // state_checked means "not checked". This matches documentsOpen starting as false.
        binding.documentsExpandCollapse.setImageResource(R.drawable.asl_checkable_expandcollapse)
        binding.documentsExpandCollapse.setImageState(intArrayOf(-android.R.attr.state_checked), true)
        binding.documentsLayoutLayout.setOnClickListener {
            // The visibility and the icon are derived from the old documentsOpen value, and the
            // flag is flipped only after both are updated.
            binding.documentsLayout.visibility = if (documentsOpen) View.GONE else View.VISIBLE
            if (documentsOpen) {
                binding.documentsExpandCollapse.setImageState(intArrayOf(-android.R.attr.state_checked), true)
            } else {
                binding.documentsExpandCollapse.setImageState(intArrayOf(android.R.attr.state_checked), true)
            }
            documentsOpen = !documentsOpen
        }
    }

    /**
     * While an upload runs, the submit button is disabled so a second request cannot start.
     * Resetting to indeterminate on the way out means the next upload again starts with a spinner.
     * INVISIBLE keeps the bar's layout space.
     */
    private fun setProgress(isProgress: Boolean) {
        if (isProgress) {
            binding.buttonAction.isEnabled = false
            binding.progressAkoscbuser.isIndeterminate = true
            binding.progressAkoscbuser.visibility = View.VISIBLE
        } else {
            binding.buttonAction.isEnabled = true
            binding.progressAkoscbuser.isIndeterminate = true
            binding.progressAkoscbuser.visibility = View.INVISIBLE
        }
    }

    /**
     * A state-loss-tolerant dismiss is used because onPause can run after the instance state has
     * been saved. A failure is only logged.
     */
    override fun onPause() {
        super.onPause()
        try {
            bottomSheetActionsDocument?.dismissAllowingStateLoss()
        } catch (e: Exception) {
            Utils.loge(TAG, "Impossible de cacher le bottomsheet actions document")
        }
    }

    /**
     * The document slots are shared beyond this activity. Resetting them here stops a later visit
     * from starting with, or uploading, images chosen in this one.
     */
    override fun onDestroy() {
        super.onDestroy()
        Variables.AKOSCB.DOCUMENTS.cniRecto.reset()
        Variables.AKOSCB.DOCUMENTS.cniVerso.reset()
        Variables.AKOSCB.DOCUMENTS.passeport.reset()
    }

    /**
     * Retrieves the image from gallery
     */
    var imagePickResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result ->
        Utils.logd(TAG,"imagePickResultLauncher result")
        // Requires both an OK result and returned data. A cancelled pick changes nothing.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val uri: Uri? = result.data?.data
            if (uri != null) {
                var imageBitmap: Bitmap? = null
                try {
                    // If decoding fails, imageBitmap stays null, and updateImages then resets the
                    // selected slot even though its path was just set.
                    imageBitmap = Utils.decodeBitmap(this.contentResolver, uri)
                } catch (e: IOException) {
                    Utils.loge(TAG, "Erreur : impossible de récupérer le bitmap depuis la galerie")
                }
                when (lastSelectedDocument) {
                    DocumentType.CNI_RECTO -> {
                        Variables.AKOSCB.DOCUMENTS.cniRecto.absolutePath = ExternalStorageUtil.getRealPathFromURI(applicationContext, uri) ?: ""
                    }
                    DocumentType.CNI_VERSO -> {
                        Variables.AKOSCB.DOCUMENTS.cniVerso.absolutePath = ExternalStorageUtil.getRealPathFromURI(applicationContext, uri) ?: ""
                    }
                    DocumentType.PASSPORT -> {
                        Variables.AKOSCB.DOCUMENTS.passeport.absolutePath = ExternalStorageUtil.getRealPathFromURI(applicationContext, uri) ?: ""
                    }
                    else -> {}
                }
                updateImages(imageBitmap)
            }
        }
    }

    /**
     * Take the picture with the camera
     */
    var imageCaptureResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result ->
        Utils.logd(TAG,"imageCaptureResultLauncher result")

        if (result.resultCode == Activity.RESULT_OK)  {
            Utils.loge(TAG, "uri onActivityResult : ${intent.data}")


            // With no document selected the path is null, and the run block below is skipped
            // entirely.
            val filePath: String? = when (lastSelectedDocument) {
                DocumentType.CNI_RECTO -> {
                    Variables.AKOSCB.DOCUMENTS.cniRecto.savePicture()
                    Variables.AKOSCB.DOCUMENTS.cniRecto.absolutePath
                }
                DocumentType.CNI_VERSO -> {
                    Variables.AKOSCB.DOCUMENTS.cniVerso.savePicture()
                    Variables.AKOSCB.DOCUMENTS.cniVerso.absolutePath
                }
                DocumentType.PASSPORT -> {
                    Variables.AKOSCB.DOCUMENTS.passeport.savePicture()
                    Variables.AKOSCB.DOCUMENTS.passeport.absolutePath
                }
                else -> null
            }
            filePath?.run {
                val file = File(this)
                val uri: Uri = Uri.fromFile(file)
                var imageBitmap: Bitmap? = null
                try {
                    imageBitmap = Utils.decodeBitmap(contentResolver, uri)
                } catch (e: IOException) {
                    Utils.loge(TAG, "Erreur : impossible de récupérer le bitmap de la photo")
                }
                updateImages(imageBitmap)
            }
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            // A cancelled capture deletes the temporary file of the selected slot only. Other
            // results, besides OK and cancel, are ignored.
            when (lastSelectedDocument) {
                DocumentType.CNI_RECTO -> { Variables.AKOSCB.DOCUMENTS.cniRecto.deleteTemp() }
                DocumentType.CNI_VERSO -> { Variables.AKOSCB.DOCUMENTS.cniVerso.deleteTemp() }
                DocumentType.PASSPORT -> {Variables.AKOSCB.DOCUMENTS.passeport.deleteTemp() }
                else -> {}
            }
        }
    }

    var imageShowResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result ->
        Utils.logd(TAG,"imageShowResultLauncher result")

        // This launcher reacts only to RESULT_ERROR, which is shown as a display failure.
        if (result.resultCode == Variables.Intent.ResultCode.RESULT_ERROR){
            binding.content.snack("Impossible d'afficher l'image")
        }

    }

    /**
     * Identity cards and the passport are mutually exclusive. A new card-side image clears the
     * passport preview and slot, and a new passport image clears both card sides. A null bitmap
     * resets only the selected slot and shows its button again.
     */
    private fun updateImages(imageBitmap: Bitmap?) {
        Utils.logd(TAG,"updateImages")
        when (lastSelectedDocument) {
            DocumentType.CNI_RECTO -> {
                if (imageBitmap != null) {
                    binding.bitmapRecto.setImageBitmap(imageBitmap)
                    binding.btnRecto.visibility = View.GONE
                    binding.bitmapRecto.visibility = View.VISIBLE

                    binding.bitmapPassport.setImageBitmap(null)
                    binding.btnPassport.visibility = View.VISIBLE
                    binding.bitmapPassport.visibility = View.GONE
                    Variables.AKOSCB.DOCUMENTS.passeport.reset()
                } else {
                    binding.bitmapRecto.setImageBitmap(null)
                    binding.btnRecto.visibility = View.VISIBLE
                    binding.bitmapRecto.visibility = View.GONE
                    Variables.AKOSCB.DOCUMENTS.cniRecto.reset()
                }
            }
            DocumentType.CNI_VERSO -> {
                if (imageBitmap != null) {
                    binding.bitmapVerso.setImageBitmap(imageBitmap)
                    binding.btnVerso.visibility = View.GONE
                    binding.bitmapVerso.visibility = View.VISIBLE

                    binding.bitmapPassport.setImageBitmap(null)
                    binding.btnPassport.visibility = View.VISIBLE
                    binding.bitmapPassport.visibility = View.GONE
                    Variables.AKOSCB.DOCUMENTS.passeport.reset()
                } else {
                    binding.bitmapVerso.setImageBitmap(null)
                    binding.btnVerso.visibility = View.VISIBLE
                    binding.bitmapVerso.visibility = View.GONE
                    Variables.AKOSCB.DOCUMENTS.cniVerso.reset()
                }
            }
            DocumentType.PASSPORT -> {
                if (imageBitmap != null) {
                    binding.bitmapPassport.setImageBitmap(imageBitmap)
                    binding.btnPassport.visibility = View.GONE
                    binding.bitmapPassport.visibility = View.VISIBLE

                    binding.bitmapRecto.setImageBitmap(null)
                    binding.btnRecto.visibility = View.VISIBLE
                    binding.bitmapRecto.visibility = View.GONE
                    binding.bitmapVerso.setImageBitmap(null)
                    binding.btnVerso.visibility = View.VISIBLE
                    binding.bitmapVerso.visibility = View.GONE

                    Variables.AKOSCB.DOCUMENTS.cniRecto.reset()
                    Variables.AKOSCB.DOCUMENTS.cniVerso.reset()
                } else {
                    binding.bitmapPassport.setImageBitmap(null)
                    binding.btnPassport.visibility = View.VISIBLE
                    binding.bitmapPassport.visibility = View.GONE
                    Variables.AKOSCB.DOCUMENTS.passeport.reset()
                }
            }
            // If no document was selected before the result arrived, nothing on screen changes.
            null -> {}
        }
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable. A release whose x lies within
     * that drawable's width from the right edge clears the field: with a 600 px wide view and a 48
     * px icon, x ≥ 552 clears. Returning false lets the view still handle the event itself.
     */
    private fun myAccountTouchListener(textView: TextView): View.OnTouchListener {
        return View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (textView.getCompoundDrawables()[2] != null) {
                    if (event.x >= v.right - v.left - textView.getCompoundDrawables()[2]
                            .bounds.width()
                    ) {
                        onClickClear(v, event)
                    }
                }
            }
            false
        }
    }

    private fun onClickClear(view: View, event: MotionEvent) {
        (view as TextView).text = ""
        // Turning the release into a cancel makes the view handle it as an aborted gesture, so the
        // tap that clears the birth-date field does not also count as the click that opens the
        // date picker.
        event.action = MotionEvent.ACTION_CANCEL
    }

    /**
     * Every check runs, with no early exit, so all empty required fields are marked and shaken
     * together. Each one requests focus, so the last empty field in order keeps the focus. For
     * example, with zip and birth date empty, both show the error icon and the birth date ends up
     * focused.
     */
    private fun isValid(): Boolean {
        var valid = true
        if (binding.addressLine1.text != null && binding.addressLine1.length() == 0) {
            setEditTextError(binding.addressLine1)
            binding.addressLine1.startAnimation(Utils.shakeError())
            binding.addressLine1.requestFocus()
            valid = false
        }
        if (binding.zip.text != null && binding.zip.length() == 0) {
            setEditTextError(binding.zip)
            binding.zip.startAnimation(Utils.shakeError())
            binding.zip.requestFocus()
            valid = false
        }
        if (binding.city.text != null && binding.city.length() == 0) {
            setEditTextError(binding.city)
            binding.city.startAnimation(Utils.shakeError())
            binding.city.requestFocus()
            valid = false
        }
        if (binding.birthDate.text != null && binding.birthDate.length() == 0) {
            setEditTextError(binding.birthDate)
            binding.birthDate.startAnimation(Utils.shakeError())
            binding.birthDate.requestFocus()
            valid = false
        }

        return valid
    }

    /**
     * drawableLeft defaults to 0, meaning no left drawable. The callers here never pass one.
     */
    private fun loginTextWatcher(v: TextView, drawableLeft: Int = 0): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            // Shows the error icon while the field is empty, the clear icon otherwise
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Clearing a field through the touch listener also lands here, so an emptied field
                // switches at once from the clear icon to the error icon.
                if (v.text.toString().length == 0) {
                    v.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, R.drawable.ic_error, 0)
                } else {
                    v.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, R.drawable.ic_clear, 0)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        }
    }

    /**
     * The icon is only set when the field is empty, so it is harmless if called on a filled field.
     * isValid calls it only after its own emptiness check.
     */
    private fun setEditTextError(editText: EditText, drawableLeft: Int = 0) {
        if (editText.text.isEmpty())
            editText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, R.drawable.ic_error, 0)
    }

    /**
     * Names the three document slots. It decides which shared slot and which preview a picker or
     * camera result updates.
     */
    enum class DocumentType {
        CNI_RECTO,
        CNI_VERSO,
        PASSPORT
    }

    companion object {
        private const val TAG = "AccountActivity"
    }

}
