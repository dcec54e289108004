package fr.calnofen.allexi.main.start

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.welremex.tessa.demo.databinding.ActivityWebViewBinding
import fr.calnofen.allexi.utils.Variables

/**
 * Page web simple (CGU, politique de confidentialité) : titre et adresse en extras web_title et
 * web_url.
 */
class SimpleWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        val binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = intent.getStringExtra(Variables.WEB.TITLE)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // Les liens suivis s'ouvrent dans la même page
        binding.webview.webViewClient = WebViewClient()
        binding.webview.loadUrl(intent.getStringExtra(Variables.WEB.URL) ?: "")
    }
}
