package fr.calnofen.allexi.model

import fr.calnofen.allexi.main.AccountActivity
import java.io.File

/**
 * Pièce d'identité choisie pour le compte AkosCB (recto/verso de la CNI ou passeport).
 * absolutePath is the chosen picture ("" for none). A camera shot goes first into tempFile, which
 * savePicture keeps or deleteTemp drops.
 */
class Document(val type: AccountActivity.DocumentType) {
    var absolutePath: String = ""
    var tempFile: File? = null
        private set

    /** Le fichier à envoyer, null si aucune image n'est choisie */
    val file: File?
        get() = if (absolutePath.isNotEmpty()) File(absolutePath) else null

    /** Crée le fichier où l'appareil photo écrit la prise de vue */
    fun createTempFile(dir: File): File {
        deleteTemp()
        return File.createTempFile(type.name, ".jpg", dir).also { tempFile = it }
    }

    /** La photo prise devient le document */
    fun savePicture() {
        tempFile?.let { absolutePath = it.absolutePath }
        tempFile = null
    }

    /** Prise de vue annulée : le fichier temporaire est supprimé */
    fun deleteTemp() {
        tempFile?.delete()
        tempFile = null
    }

    fun reset() {
        deleteTemp()
        absolutePath = ""
    }
}
