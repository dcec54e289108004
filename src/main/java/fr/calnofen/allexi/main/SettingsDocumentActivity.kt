/*
 * Displays a captured document photo, turned upright according to its Exif orientation, under a
 * toolbar titled with the document type. onCreate checks the intent extras and decodes the file at
 * photoPath, sized to imgDoc's layout params. It ends the screen with RESULT_ERROR when the
 * extras, the path or the decoded bitmap is missing.
 */
package fr.calnofen.allexi.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import com.welremex.tessa.demo.databinding.ActivitySettingsDocumentBinding
import fr.calnofen.allexi.utils.PictureUtils
import fr.calnofen.allexi.utils.Variables

class SettingsDocumentActivity: AppCompatActivity() {

	private lateinit var binding: ActivitySettingsDocumentBinding

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
		binding = ActivitySettingsDocumentBinding.inflate(this.layoutInflater)
		setContentView(binding.root)

		binding.toolbar.setNavigationOnClickListener { finish() }

		val extras = intent.extras
		if (extras != null) {
			val type = extras.getString("type", "Image")
			binding.toolbar.title = type

			val pathname = extras.getString("photoPath")
			if (pathname.isNullOrBlank()) {
				// setResult comes before finish so the caller sees RESULT_ERROR; a path made only
				// of spaces is treated like a missing one.
				setResult(Variables.Intent.ResultCode.RESULT_ERROR, Intent())
				finish()
			} else {
				val width = binding.imgDoc.layoutParams.width
				val height = binding.imgDoc.layoutParams.height
				val bitmap = PictureUtils.getPic(pathname, width, height)
				if (bitmap == null) {
					setResult(Variables.Intent.ResultCode.RESULT_ERROR, Intent())
					finish()
				} else {
					// Lecture de l'orientation de la photo via les metadata Exif
					val exifInterface = ExifInterface(pathname)
					val orientationFlag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

					// Setup de la transformation selon l'orientation de la photo
					val matrix = Matrix()
					// Only the three pure rotations change the matrix; normal, flipped and
					// transposed flags leave it as identity, so the bitmap is copied unrotated.
					// For ROTATE_90, a 400x300 bitmap comes out 300x400.
					when (orientationFlag) {
						ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
						ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
						ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
					}
					// The last argument turns on filtering when the matrix transforms the pixels.
					val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
						matrix, true)
					binding.imgDoc.setImageBitmap(rotatedBitmap)
					binding.undo.setOnClickListener {
						binding.imgDoc.resetImageSize()
					}
				}
			}
		} else {
			setResult(Variables.Intent.ResultCode.RESULT_ERROR, Intent())
			finish()
		}
	}

}
