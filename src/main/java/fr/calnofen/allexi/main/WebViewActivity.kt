/*
 * Runs a card 3-D Secure confirmation page in a WebView and reports success to the caller when
 * navigation reaches a fixed confirmation prefix. onCreate loads the URL from the
 * card3DSConfirmationUrl extra. It installs a client whose two override paths both defer to
 * processRedirection. That method finishes with RESULT_OK and a data Uri of ok on the confirmation
 * prefix, hands non-network URLs to another app while staying open, and lets the WebView load all
 * other URLs.
 */
package fr.calnofen.allexi.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.ActivityWebViewBinding
import fr.calnofen.allexi.utils.Utils

class WebViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebViewBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        binding = ActivityWebViewBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.title = getString(R.string.confirm_3ds_title)

        val url = intent.getStringExtra("card3DSConfirmationUrl") ?: ""
        binding.webview.webViewClient = object : WebViewClient() {
            // Used from API 24 on; the deprecated String override serves older devices with the
            // same decision.
            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                return processRedirection(url)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return processRedirection(url)
            }
        }
        binding.webview.settings.apply {
            javaScriptEnabled = true
            setSupportZoom(true)
            // Text is drawn at 70 percent of its default size.
            textZoom = 70
        }
        binding.webview.loadUrl(url)
    }

    /**
     * Returns true to stop the WebView from loading the URL, false to let it proceed.
     */
    private fun processRedirection(url: String?): Boolean {
        Utils.logw(TAG, "url de redirection = $url")
        if (url != null && shouldLeaveView(url)) {
            Utils.logw(TAG, "Quitter la webView")
            val intent = Intent()
            intent.data = Uri.parse("ok")
            setResult(Activity.RESULT_OK, intent)
            finish()
            return true
        } else if (!URLUtil.isNetworkUrl(url)) {
            // A scheme with no app to handle it is only logged; true is still returned, so the
            // WebView does not load it and the activity stays on the current page.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Utils.loge(TAG, "Aucune application pour ouvrir $url")
            }
            return true
        }
        return false
    }

    /**
     * Indique si l'URL de redirection confirme la carte et termine le parcours 3DS.
     */
    private fun shouldLeaveView(url: String): Boolean {
        return url.startsWith("http://app.example/cardConfirmed")
    }

    companion object {
        private const val TAG = "WebViewActivity"
    }

}
