package fr.calnofen.allexi.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max
import kotlin.math.min

object PictureUtils {

    /**
     * Décode l'image du fichier, réduite pour tenir dans width x height (pas de réduction si l'une
     * des deux tailles n'est pas connue, par exemple match_parent). null si le fichier n'est pas
     * une image lisible.
     */
    fun getPic(path: String, width: Int, height: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null

        options.inJustDecodeBounds = false
        options.inSampleSize = if (width > 0 && height > 0) {
            max(1, min(options.outWidth / width, options.outHeight / height))
        } else 1
        return BitmapFactory.decodeFile(path, options)
    }
}
