/*
 * Bottom sheet with photo actions for one identity document of the account screen. newInstance
 * stores the activity and document in plain fields, and onViewCreated wires the buttons from them.
 * Each button starts an intent through one of the activity's result launchers and then closes the
 * sheet. The show button is offered only when the document has an image path.
 */
package fr.calnofen.allexi.components

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.AccountActivity
import fr.calnofen.allexi.main.SettingsDocumentActivity
import fr.calnofen.allexi.model.Document
import fr.calnofen.allexi.utils.ExternalStorageUtil
import java.io.File

/**
 * Actions sur une pièce d'identité du compte : prendre une photo, en choisir une dans la galerie,
 * voir l'image choisie. Les résultats reviennent aux lanceurs publics d'AccountActivity.
 */
class BottomSheetActionsDocument : BottomSheetDialogFragment() {

    /**
     * Set only by newInstance and not kept in arguments or saved state, so both are null after the
     * system recreates the sheet.
     */
    private var account: AccountActivity? = null
    private var document: Document? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_actions_document, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val account = account
        val document = document
        // Recréé par le système sans son écran ni son document : rien à proposer
        if (account == null || document == null) {
            dismissAllowingStateLoss()
            return
        }
        view.findViewById<View>(R.id.take_picture).setOnClickListener {
            // L'appareil photo écrit dans le fichier temporaire du document, partagé par le
            // FileProvider du cache externe
            val file = document.createTempFile(File(ExternalStorageUtil.getPrivateCacheExternalStorageBaseDir(account)))
            // getUriForFile throws IllegalArgumentException if FILE_PROVIDER is not a declared
            // provider authority or the file lies outside its configured paths.
            val uri = FileProvider.getUriForFile(account, FILE_PROVIDER, file)
            // The write grant lets the camera app save into the content URI, so the captured image
            // ends up in the temp file rather than in the result intent.
            account.imageCaptureResultLauncher.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            dismiss()
        }
        view.findViewById<View>(R.id.pick_picture).setOnClickListener {
            account.imagePickResultLauncher.launch(Intent(Intent.ACTION_PICK).setType("image/*"))
            dismiss()
        }
        val show = view.findViewById<View>(R.id.show_picture)
        // With an empty path there is no file to show, so the button is hidden rather than left
        // without a listener.
        if (document.absolutePath.isEmpty()) {
            show.visibility = View.GONE
        } else {
            show.setOnClickListener {
                // The when has no else branch, so a new document type needs a title here or the
                // code will not compile.
                val title = getString(when (document.type) {
                    AccountActivity.DocumentType.CNI_RECTO -> R.string.cni_recto
                    AccountActivity.DocumentType.CNI_VERSO -> R.string.cni_verso
                    AccountActivity.DocumentType.PASSPORT -> R.string.passport
                })
                // SettingsDocumentActivity receives the localized title under "type" and the file
                // path under "photoPath".
                account.imageShowResultLauncher.launch(Intent(account, SettingsDocumentActivity::class.java)
                    .putExtra("type", title)
                    .putExtra("photoPath", document.absolutePath))
                dismiss()
            }
        }
    }

    companion object {
        private const val FILE_PROVIDER = "com.welremex.tessa.taxi_toulouse.receipt"

        fun newInstance(activity: AccountActivity, document: Document): BottomSheetActionsDocument =
            BottomSheetActionsDocument().apply {
                account = activity
                this.document = document
            }
    }
}
