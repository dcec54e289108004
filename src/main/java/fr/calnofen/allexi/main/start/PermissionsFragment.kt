/*
 * Lists permission groups as cards, each with a button that requests its group through an Activity
 * Result launcher. After every result, the buttons are restyled to show whether the group is now
 * held. The launchers are property initializers, so they are registered before the fragment is
 * created, as registerForActivityResult requires. onViewCreated binds the views and listeners and
 * then calls refreshButtons. onClick picks a launcher by view id. The location result is also
 * broadcast inside the app, and the accept button moves StartActivity on to its next step.
 */
package fr.calnofen.allexi.main.start

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.utils.PermissionsUtils
import fr.calnofen.allexi.utils.scrollToBottom

class PermissionsFragment : Fragment(), View.OnClickListener {

    /**
     * Assigned in onViewCreated and used by the accept branch of onClick, so a click can only
     * arrive after the view has been bound.
     */
    private lateinit var svPermissions: ScrollView
    private var locBtn: Button? = null
    private var notificationsBtn: Button? = null
    private var contactsBtn: Button? = null
    private var telBtn: Button? = null
    private var stockageBtn: Button? = null
    private lateinit var cardStorage: CardView
    private var cardNotifications: CardView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    /**
     * The result map holds one granted flag per requested permission.
     */
    private val permLocLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val isGranted = permissions.entries.all {
                // all is true for an empty map, so an empty result is sent as granted.
                it.value
            }
            // Tell the app whether every requested permission was granted
            val locIntent = Intent()
            // setPackage limits delivery to receivers in this app's package. A listener must use
            // this exact action string and read the boolean extra named "granted".
            locIntent.setPackage(requireContext().packageName)
            locIntent.action = "com.welremex.tessa.taxi_toulouse.reqLoc"
            locIntent.putExtra("granted", isGranted)
            activity?.sendBroadcast(locIntent)
            // The button is refreshed on a denial as well, reading the real state back rather than
            // trusting the map.
            refreshButtons()
        }

    /**
     * Shared by every group except location. The result map is ignored, and refreshButtons reads
     * the state again through PermissionsUtils.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            refreshButtons()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val acceptBtn = view.findViewById<Button>(R.id.accept_btn)
        // Sets the view's activated state, which state-list colors or drawables in the layout can
        // style.
        acceptBtn.isActivated = true
        acceptBtn.setOnClickListener(this)

        locBtn = view.findViewById<Button>(R.id.permission_loc_accept)
        notificationsBtn = view.findViewById<Button>(R.id.permission_notifications_accept)
        cardNotifications = view.findViewById<CardView>(R.id.permission_notifications_cv)

        contactsBtn = view.findViewById<Button>(R.id.permission_contacts_accept)
        telBtn = view.findViewById<Button>(R.id.permission_tel_accept)
        stockageBtn = view.findViewById<Button>(R.id.permission_stockage_accept)
        svPermissions = view.findViewById<ScrollView>(R.id.sv_permissions)

        locBtn?.setOnClickListener(this)
        notificationsBtn?.setOnClickListener(this)
        contactsBtn?.setOnClickListener(this)
        telBtn?.setOnClickListener(this)
        stockageBtn?.setOnClickListener(this)
        cardStorage = view.findViewById<CardView>(R.id.permission_stockage_cv)
        // READ_MEDIA_IMAGES exists only from API 33 (TIRAMISU), so the storage card is shown only
        // there. refreshButtons repeats this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cardStorage.visibility = View.VISIBLE

        } else {
            cardStorage.visibility = View.GONE
        }
        refreshButtons()
    }


    /**
     * For each group, a held permission gets the activated text, green text and no background.
     * Otherwise the button gets the activate text, white text and the accent ripple. Buttons stay
     * clickable in both states, and buttons that were not found are skipped through ?. calls.
     */
    private fun refreshButtons() {
        if (PermissionsUtils.hasPermissions(requireContext(), arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"))) {
            locBtn?.setText(R.string.activated)
            locBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            locBtn?.background = null
        } else {
            locBtn?.setText(R.string.activate)
            locBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            locBtn?.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_ripple_accent)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that the card is
        // hidden and its button is left unstyled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            cardNotifications?.visibility = View.GONE
        }else{
            cardNotifications?.visibility = View.VISIBLE
            if(PermissionsUtils.hasPermissions(requireContext(), arrayOf("android.permission.POST_NOTIFICATIONS"))) {
                notificationsBtn?.setText(R.string.activated)
                notificationsBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                notificationsBtn?.background = null
            }else{
                notificationsBtn?.setText(R.string.activate)
                notificationsBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                notificationsBtn?.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_ripple_accent)
            }
        }



        // Checked as one group, the same pair that onClick requests for the contacts button.
        if (PermissionsUtils.hasPermissions(requireContext(), arrayOf("android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS"))) {
            contactsBtn?.setText(R.string.activated)
            contactsBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            contactsBtn?.background = null
        } else {
            contactsBtn?.setText(R.string.activate)
            contactsBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            contactsBtn?.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_ripple_accent)
        }

        if (PermissionsUtils.hasPermissions(requireContext(), arrayOf("android.permission.CALL_PHONE"))) {
            telBtn?.setText(R.string.activated)
            telBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            telBtn?.background = null
        } else {
            telBtn?.setText(R.string.activate)
            telBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            telBtn?.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_ripple_accent)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cardStorage.visibility = View.VISIBLE

        } else {
            cardStorage.visibility = View.GONE
        }
        // Below API 33 the storage button is left as inflated, since its card is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionsUtils.hasPermissions(requireContext(),  arrayOf("android.permission.READ_MEDIA_IMAGES"))) {
                stockageBtn?.setText(R.string.activated)
                stockageBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                stockageBtn?.background = null
            } else {
                stockageBtn?.setText(R.string.activate)
                stockageBtn?.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                stockageBtn?.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_ripple_accent)
            }
        }



    }

    /**
     * A null view or an unknown id matches no branch, so nothing happens.
     */
    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.permission_loc_accept -> {
                // Location goes through permLocLauncher so that its result is also broadcast.
                permLocLauncher.launch(
                    arrayOf(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION")
                )
            }
            R.id.permission_notifications_accept -> {
                // The card is visible only on API 33 and above, and this guard also keeps the
                // request off older versions.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permLauncher.launch(
                        arrayOf(
                            "android.permission.POST_NOTIFICATIONS"
                        )
                    )
                }
            }
            R.id.permission_contacts_accept -> permLauncher.launch(arrayOf(
                "android.permission.GET_ACCOUNTS",
                "android.permission.READ_CONTACTS"))
            R.id.permission_tel_accept -> permLauncher.launch(arrayOf("android.permission.CALL_PHONE"))
            R.id.permission_stockage_accept -> permLauncher.launch(arrayOf("android.permission.READ_MEDIA_IMAGES"))
            // A true result from scrollToBottom ends the tap there. Only a false result calls
            // nextIndex(true). The cast throws if the host activity is not a StartActivity.
            R.id.accept_btn -> if(!scrollToBottom(svPermissions)) (activity as StartActivity).nextIndex(true)
        }
    }
}
