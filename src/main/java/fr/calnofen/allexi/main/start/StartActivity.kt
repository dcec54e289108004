package fr.calnofen.allexi.main.start

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import com.welremex.tessa.demo.BuildConfig
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.adapter.StartAdapter
import fr.calnofen.allexi.utils.PermissionsUtils
import fr.calnofen.allexi.utils.Variables

/**
 * Premier lancement, ouvert par BaseActivity : une page par étape encore à faire (tutoriel, CGU,
 * politique de confidentialité, permissions). Chaque page acceptée enregistre sa préférence
 * start_*, que BaseActivity relit au lancement suivant ; les permissions sont relues telles quelles.
 */
class StartActivity : AppCompatActivity() {

    private lateinit var pager: ViewPager2

    /** Préférence validée par chaque page, null pour la page des permissions */
    private val steps = ArrayList<String?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        setContentView(R.layout.activity_start)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val pages = ArrayList<Fragment>()
        for ((type, key) in listOf(
            Variables.StartViewType.TUTO to Variables.START_IGNORE_TUTO,
            Variables.StartViewType.CGU to Variables.START_CGU_ACCEPTED,
            Variables.StartViewType.PRIVACY_POLICY to Variables.START_PRIVACY_POLICY_ACCEPTED
        )) {
            if (!prefs.getBoolean(key, false)) {
                pages.add(Page().apply { arguments = Bundle().apply { putString(Variables.StartViewType.VIEW_TYPE, type) } })
                steps.add(key)
            }
        }
        if (!PermissionsUtils.allPermissionsGranted(this)) {
            pages.add(PermissionsFragment())
            steps.add(null)
        }
        if (pages.isEmpty()) {
            finish()
            return
        }
        pager = findViewById(R.id.pager)
        // On avance par les boutons des pages seulement, pour qu'aucune étape ne soit sautée
        pager.isUserInputEnabled = false
        pager.adapter = StartAdapter(this, pages)
    }

    /**
     * Passe à la page suivante ; accepted enregistre l'étape de la page courante. Après la
     * dernière page, l'écran se ferme sur BaseActivity.
     */
    fun nextIndex(accepted: Boolean) {
        val key = steps[pager.currentItem]
        if (accepted && key != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, true).apply()
        }
        if (pager.currentItem < steps.size - 1) pager.currentItem = pager.currentItem + 1 else finish()
    }

    /** Page de texte : tutoriel, CGU ou politique de confidentialité, selon l'argument VIEW_TYPE */
    class Page : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_start_page, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val (title, desc, url) = when (requireArguments().getString(Variables.StartViewType.VIEW_TYPE)) {
                Variables.StartViewType.CGU -> Triple(R.string.cgu_title, R.string.start_cgu_desc, BuildConfig.CGU)
                Variables.StartViewType.PRIVACY_POLICY ->
                    Triple(R.string.privacy_policy_title, R.string.start_privacy_policy_desc, BuildConfig.PRIVACY_POLICY)
                else -> Triple(R.string.start_tuto_title, R.string.start_tuto_desc, null)
            }
            view.findViewById<TextView>(R.id.title).setText(title)
            view.findViewById<TextView>(R.id.desc).setText(desc)
            val read = view.findViewById<Button>(R.id.read_btn)
            if (url == null) {
                read.visibility = View.GONE
            } else {
                read.setOnClickListener {
                    startActivity(Intent(requireContext(), SimpleWebActivity::class.java)
                        .putExtra(Variables.WEB.TITLE, getString(title))
                        .putExtra(Variables.WEB.URL, url))
                }
            }
            val accept = view.findViewById<Button>(R.id.accept_btn)
            accept.setText(when (url) {
                BuildConfig.CGU -> R.string.cgu_accept
                BuildConfig.PRIVACY_POLICY -> R.string.privacy_policy_accept
                else -> R.string.next
            })
            accept.setOnClickListener { (activity as StartActivity).nextIndex(true) }
        }
    }
}
