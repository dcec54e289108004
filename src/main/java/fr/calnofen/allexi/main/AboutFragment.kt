/*
 * Shows an about screen whose title block, description, phone, mail and website entries are filled
 * from ConfigData.informations, each hidden when its value is blank. Mail and website fall back to
 * string resources. onCreateView inflates the binding and then runs createToolbarAndTitle and
 * initClickListener, which both read the binding, so they must come after inflation. A phone tap
 * goes through phoneCall, which asks for confirmation when CALL_PHONE is granted and otherwise
 * asks the activity to request it. The binding exists only between onCreateView and onDestroyView.
 */
package fr.calnofen.allexi.main

import android.Manifest.permission.CALL_PHONE
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentAboutBinding
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.network.LegalNoticeRequest

class AboutFragment : Fragment() {
    /**
     * Holds the view binding only while the fragment's view exists.
     */
    private var _binding: FragmentAboutBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, so only use it inside that
     * window.
     */
    @Suppress("RedundantNullableReturnType")
    private val binding: FragmentAboutBinding
        get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        _binding = FragmentAboutBinding.inflate(inflater, container, false)
        createToolbarAndTitle()

        val desc = ConfigData.informations.description
        // The description is rendered as HTML. Blank or whitespace-only text hides the view rather
        // than leaving an empty block.
        if (!desc.isBlank()) {
            binding.desc.visibility = View.VISIBLE
            binding.desc.text = HtmlCompat.fromHtml(desc, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            binding.desc.visibility = View.GONE
        }

        // binding.root is never null here, so the null guard in initClickListener does not trigger
        // from this call.
        initClickListener(binding.root)

        return binding.root
    }

    private fun createToolbarAndTitle() {
        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // Back navigation goes through the dispatcher, so any registered back callbacks receive
        // the event.
        binding.toolbar.setNavigationOnClickListener { _: View? ->
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        if (ConfigData.informations.hasTitle()) {
            binding.titleLayout.visibility = View.VISIBLE
            binding.title.text = ConfigData.informations.name
            binding.subtitle.text = ConfigData.informations.address
        } else {
            binding.titleLayout.visibility = View.GONE
        }
    }

    private fun initClickListener(v: View?) {
        if (v == null) {
            return
        }
        // A blank phone hides the button. Otherwise the value is passed unchanged to phoneCall on
        // each tap.
        ConfigData.informations.phone.takeIf { it.isNotBlank() }?.let { phone ->
            binding.phone.visibility = View.VISIBLE
            binding.phone.setOnClickListener { phoneCall(phone) }
        } ?: kotlin.run { binding.phone.visibility = View.GONE }

        // A blank config mail falls back to the resource, and the button is hidden only if that
        // resource is blank too. For example, a config mail of " " with a non-blank gie_email
        // resource shows the button and uses the resource address.
        val mail = ConfigData.informations.mail.takeIf { it.isNotBlank() } ?: run {
            getString(R.string.gie_email)
        }
        if (mail.isBlank()) {
            binding.mail.visibility = View.GONE
        } else {
            binding.mail.visibility = View.VISIBLE
            binding.mail.setOnClickListener {
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.setType("plain/text")
                // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mail))
                startActivity(Intent.createChooser(emailIntent, getString(R.string.com_mail)))
            }
        }

        // Same fallback rule as mail. The resulting string is parsed as a URI exactly as given.
        val website = ConfigData.informations.site.takeIf { it.isNotBlank() } ?: run {
            getString(R.string.gie_website)
        }
        if (website.isBlank()) {
            binding.website.visibility = View.GONE
        } else {
            binding.website.visibility = View.VISIBLE
            binding.website.setOnClickListener {
                val websiteIntent = Intent(Intent.ACTION_VIEW, Uri.parse(website))
                startActivity(websiteIntent)
            }
        }

        // This button is never hidden. Legal notices are loaded through LegalNoticeRequest using
        // the host activity.
        binding.legal.setOnClickListener {
            LegalNoticeRequest.getLegalNotices(activity)
        }
    }

    // Asks for confirmation before calling, or requests the call permission if missing
    private fun phoneCall(phone: String) {
        // The permission is checked on every tap, so a grant given after an earlier refusal takes
        // effect on the next tap.
        ContextCompat.checkSelfPermission(requireContext(), CALL_PHONE)
            .takeIf { PackageManager.PERMISSION_GRANTED == it }?.run {
                MaterialAlertDialogBuilder(
                    ContextThemeWrapper(
                        requireContext(),
                        R.style.AlertDialogMaterialTheme
                    )
                )
                    .setMessage(getString(R.string.company_call))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        (Intent(Intent.ACTION_CALL)).apply {
                            // ACTION_CALL dials directly without the system dialer step, so the
                            // dialog above is the only confirmation.
                            flags = FLAG_ACTIVITY_NEW_TASK
                            data = ("tel:$phone".toUri())
                            startActivity(this)
                        }
                    }.setNegativeButton(android.R.string.cancel) { _, _ -> }
                    .setIcon(android.R.drawable.ic_dialog_alert).show()
            } ?: run {
            // Runtime permission requests exist only from API 23. The request goes to the activity
            // with REQUEST_CALL_PERMISSION, so its onRequestPermissionsResult receives the answer,
            // and this tap does not place the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireActivity().requestPermissions(arrayOf(CALL_PHONE), BaseActivity.REQUEST_CALL_PERMISSION)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, for example on the back stack, so the binding is
        // dropped here.
        _binding = null
    }

    companion object {
        private const val TAG = "AboutFragment"
        /**
         * Takes no arguments; everything shown comes from ConfigData.
         */
        fun newInstance(): AboutFragment = AboutFragment()
    }
}
