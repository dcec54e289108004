package fr.calnofen.allexi.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Accès au stockage externe privé de l'application (exposé par le FileProvider des reçus)
 */
object ExternalStorageUtil {

    fun isExternalStorageMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * Dossier cache privé sur le stockage externe, le cache interne s'il n'y en a pas
     */
    fun getPrivateCacheExternalStorageBaseDir(context: Context): String {
        return (context.externalCacheDir ?: context.cacheDir).absolutePath
    }

    /**
     * Chemin du fichier désigné par l'uri. Quand le fournisseur n'en donne pas (sélecteur de photos,
     * documents), le contenu est copié dans le cache et c'est le chemin de la copie qui est retourné.
     */
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if (index >= 0 && cursor.moveToFirst()) {
                    val path = cursor.getString(index)
                    if (path != null && File(path).canRead()) return path
                }
            }
            val input = context.contentResolver.openInputStream(uri) ?: return null
            val copy = File(context.cacheDir, "document_" + System.currentTimeMillis())
            input.use { stream -> copy.outputStream().use { stream.copyTo(it) } }
            return copy.absolutePath
        } catch (e: Exception) {
            Utils.loge("ExternalStorageUtil", "getRealPathFromURI : " + e.message)
            return null
        }
    }
}
