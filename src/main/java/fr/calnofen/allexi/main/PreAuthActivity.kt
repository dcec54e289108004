/*
 * Shows a pre-authorisation page in a WebView and returns to the caller once navigation reaches a
 * fixed end prefix. onCreate reads the amount, hub id and start URL from the launching intent. It
 * then installs a WebViewClient whose two override paths both hand each navigation to
 * processRedirection. That method decides per URL: the end prefix returns RESULT_OK carrying the
 * hub id back, a non-network URL closes the screen without a result, and anything else is loaded
 * in place.
 */
package fr.calnofen.allexi.main

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.ActivityPreAuthBinding
import fr.calnofen.allexi.utils.Utils

class PreAuthActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPreAuthBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        binding = ActivityPreAuthBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.title = getString(R.string.confirm_3ds_title)

        // Without a preAuthAmount extra the info banner is hidden; with one, the amount is
        // formatted into pre_auth_info_txt.
        intent.getStringExtra("preAuthAmount")?.let {
            binding.preAuthInfosLayout.visibility = View.VISIBLE
            binding.preAuthInfosTxt.text = getString(
                R.string.pre_auth_info_txt,
                it
            )
        } ?: run {
            binding.preAuthInfosLayout.visibility = View.GONE
        }

        val hubId = intent.getStringExtra("preAuthHubId")
        // A missing preAuthUrl becomes an empty string, so loadUrl is still called.
        val url = intent.getStringExtra("preAuthUrl") ?: ""

        binding.webview.webViewClient = object : WebViewClient() {
            // Used from API 24 on; the deprecated String variant below covers older devices, and
            // both route through processRedirection so each path takes the same decision.
            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                return processRedirection(url, hubId)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return processRedirection(url, hubId)
            }
        }
        binding.webview.settings.apply {
            javaScriptEnabled = true
            setSupportZoom(true)
            textZoom = 70
        }
        binding.webview.loadUrl(url)
    }

    /**
     * Returns true when the navigation is consumed here, false to let the WebView load it. The
     * end-prefix check runs before the network check, so a non-null URL matching the prefix always
     * yields RESULT_OK with the hub id.
     */
    private fun processRedirection(url: String?, hubId: String?): Boolean {
        Utils.loge(TAG, "url de redirection = $url")
        if (url != null && shouldLeaveView(url)) {
            Utils.loge(TAG, "Quitter la webView")
            val intent = Intent()
            intent.putExtra("preAuthHubId", hubId)
            setResult(Activity.RESULT_OK, intent)
            finish()
            return true
        } else if (!URLUtil.isNetworkUrl(url)) {
            // No setResult is made on this path, so the caller receives the default
            // RESULT_CANCELED.
            finish()
            return true
        }
        return false
    }

    /**
     * Indique si l'URL de redirection marque la fin du parcours dans la WebView.
     */
    private fun shouldLeaveView(url: String): Boolean {
        return url.startsWith("http://www.axygest.fr/")
    }

    companion object {
        private const val TAG = "PreAuthActivity"
    }

}
