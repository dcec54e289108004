/*
 * Asks the server for the legal notices in the device language, without blocking. If the screen is
 * still open when the answer arrives, the title and HTML content are shown in a Material dialog. A
 * non-200 status or a network error shows a short "try later" toast instead.
 */
package fr.calnofen.allexi.network

import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welremex.tessa.demo.R

import fr.calnofen.allexi.utils.Utils

import org.json.JSONObject

/**
 * Mentions légales, affichées dans une boîte de dialogue
 */
object LegalNoticeRequest {

    const val TAG = "LegalNoticeRequest"

    fun getLegalNotices(activity: FragmentActivity?) {
        Network.request(Network.Builder.get(URL.LEGAL_NOTICES)
            .addQueryParameter("language", Utils.getLangageIso639())
            .setTag(UrlTag.LEGAL_NOTICES))
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The answer arrives later, so a null or finishing activity gets neither
                    // dialog nor toast.
                    if (activity == null || activity.isFinishing) return
                    // optInt gives 0 when statusCode is absent, so a response without it also
                    // counts as an error.
                    if (response.optInt("statusCode") != 200) return showError(activity)
                    // The wrapper applies the app's dialog style on top of the activity's theme.
                    MaterialAlertDialogBuilder(ContextThemeWrapper(activity, R.style.AlertDialogMaterialTheme))
                        .setTitle(response.optString("title"))
                        .setMessage(HtmlCompat.fromHtml(response.optString("content"), HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton(android.R.string.ok) { _, _ -> }
                        .show()
                }

                override fun onError(anError: ANError) {
                    Utils.loge(TAG, "Impossible de récupérer les mentions légales : ${anError.errorCode}")
                    // The error is always logged, but the toast appears only while the activity is
                    // alive.
                    if (activity != null && !activity.isFinishing) showError(activity)
                }
            })
    }

    private fun showError(activity: FragmentActivity) {
        Toast.makeText(activity, R.string.error_try_later, Toast.LENGTH_SHORT).show()
    }
}
