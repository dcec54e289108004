/*
 * Shows the settings screen: notification and calendar switches, the theme picker, billing-address
 * management, logout and account deletion. The fragment is meant to come from getInstance, which
 * keeps one instance in the companion. loadAddresses refills the shared Variables.ADDRESSES list
 * and then refreshes that instance's adapter, so address changes reach an open list only through
 * it. The address dialogs live in the companion and take a Context, so they can be opened without
 * this fragment's view; editAddress sends through sendAddress, which reloads the list after any
 * server reply. Account deletion runs its request on a worker thread and returns to the UI thread
 * to act on the status code, and all view access goes through binding, which is valid only between
 * onCreateView and onDestroyView.
 */
package fr.calnofen.allexi.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentSettingsBinding

import fr.calnofen.allexi.adapter.AddressAdapter
import fr.calnofen.allexi.model.AddressModel
import fr.calnofen.allexi.network.AccountRequest
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import kotlin.concurrent.thread

import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class SettingsFragment : Fragment() {

    /**
     * Set in onAttach, so the host must be a FragmentActivity; it is the context for the address
     * list and delete dialogs.
     */
    private lateinit var mContext: FragmentActivity

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window,
     * for example from a late callback, throws a NullPointerException.
     */
    private var _binding: FragmentSettingsBinding? = null
    private val binding get() = _binding!!

    /**
     * Replaced each time the addresses dialog opens; loadAddresses notifies it through the
     * singleton, so only the most recent list gets refreshed.
     */
    private var mAddressAdapter: AddressAdapter? = null

    /**
     * Kept in fields so the FAB and the deletion-result handler can dismiss the dialog they belong
     * to.
     */
    private var mAddressesDialog: AlertDialog? = null
    private var mAddressesView: View? = null
    private var mDeleteDialog: AlertDialog? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    companion object {
        private const val TAG = "SettingsFragment"
        /**
         * Only getInstance assigns this; a SettingsFragment created any other way is never reached
         * by loadAddresses.
         */
        private var mFragment: SettingsFragment? = null
        /**
         * Creates the instance on the first call and returns that same object on every later call.
         */
        fun getInstance(): SettingsFragment {
            if (mFragment == null) {
                mFragment = SettingsFragment()
            }
            return mFragment!!
        }

        /**
         * Opens the address editor: a null addressModel means add mode, with delete hidden and the
         * action labelled add; otherwise the fields are prefilled and delete acts on that
         * address's id.
         */
        fun editAddress(context: Context, addressModel: AddressModel?) {
            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(context, R.style.AlertDialogMaterialTheme))
            val dialogView = View.inflate(context, R.layout.dialog_address, null)
            builder.setView(dialogView)
            val dialog = builder.create()
            // The dialog is shown before its views are looked up, so the listeners below are
            // attached to an already visible dialog.
            dialog.show()

            val title = dialogView.findViewById<TextView>(R.id.dialog_title)
            val numberEt = dialogView.findViewById<EditText>(R.id.address_number)
            val addressEt = dialogView.findViewById<EditText>(R.id.address_address)
            val cpEt = dialogView.findViewById<EditText>(R.id.address_postal_code)
            val cityEt = dialogView.findViewById<EditText>(R.id.address_city)
            val companyEt = dialogView.findViewById<EditText>(R.id.address_company)
            // Asks the dialog window to keep the soft keyboard visible whenever the company field
            // gains focus.
            companyEt.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            }
            val deleteBt = dialogView.findViewById<Button>(R.id.button_delete)
            deleteBt.setOnClickListener {
                // Deletion targets the endpoint followed by "/" and the id; the button is visible
                // only in edit mode, where addressModel is non-null.
                sendAddress(Network.Builder.delete(URL.ADDRESSES.endpoint + "/" + addressModel?.id))
                // The dialog closes at once; the list is refreshed later by sendAddress, not here.
                dialog.dismiss()
            }
            val cancelBt = dialogView.findViewById<Button>(R.id.button_cancel)
            cancelBt.setOnClickListener {
                dialog.dismiss()
            }
            val actionBt = dialogView.findViewById<Button>(R.id.button_action)
            actionBt.setOnClickListener {

                // All three required fields are checked before returning, so every empty one shows
                // its error at the same time; number and company may stay empty.
                if (!isAddressValid(context, addressEt, cpEt, cityEt)) return@setOnClickListener

                val postParams = HashMap<String, Any>()
                // LinkedHashMap keeps insertion order, so the JSON keys come out in the order
                // written; id_client is present only when editing an existing address.
                val jsonMap = LinkedHashMap<String, Any?>()
                if (addressModel != null) jsonMap["id_client"] = addressModel.id
                jsonMap["name_or_company"] = companyEt.text.toString()
                jsonMap["street_number"] = numberEt.text.toString()
                jsonMap["address"] = addressEt.text.toString()
                jsonMap["postal_code"] = cpEt.text.toString()
                jsonMap["city"] = cityEt.text.toString()
                // Email and phone come from the stored preferences, falling back to an empty
                // string when the key is missing.
                jsonMap["email"] = BaseActivity.mPreferences.getString("email", "") ?: ""
                jsonMap["phone"] = BaseActivity.mPreferences.getString("mobile", "") ?: ""
                // The fields are nested under one key, e.g.
                // {"parameters":{"name_or_company":"","street_number":"12","address":"rue
                // Haute","postal_code":"69001","city":"Lyon",...}}.
                postParams["parameters"] = JSONObject(jsonMap)
                // Adding and updating both POST to the same ADDRESSES endpoint and differ only by
                // id_client in the body.
                sendAddress(Network.Builder.post(URL.ADDRESSES).addJSONObjectBody(JSONObject(postParams)))

                dialog.dismiss()
            }

            if (addressModel == null) {
                actionBt.text = context.getString(R.string.add)
                title.setText(R.string.add_address)
                deleteBt.visibility = View.GONE
            } else {
                title.setText(R.string.update_address)
                deleteBt.visibility = View.VISIBLE
                companyEt.setText(addressModel.company)
                numberEt.setText(addressModel.street_number)
                addressEt.setText(addressModel.address)
                cpEt.setText(addressModel.postal_code)
                cityEt.setText(addressModel.city)
            }
        }

        /**
         * Envoie l'ajout, la modification ou la suppression d'une adresse, puis relit la liste
         */
        private fun sendAddress(request: ANRequest.PostRequestBuilder<*>) {
            // Every address write gets the ADDRESSES tag and the Basic auth header here, so
            // callers supply only the method, URL and body.
            request.setTag(UrlTag.ADDRESSES).addHeaders("Authorization", "Basic ${Network.authStr}")
            Network.request(request).getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response) {
                    // A non-200 code is only logged; the list is reloaded after any reply so the
                    // display matches what the server now holds.
                    if (response.code != 200) Utils.loge(TAG, "Adresse refusée : ${response.code}")
                    loadAddresses()
                }

                override fun onError(anError: ANError) {
                    // On a transport error nothing is reloaded, so the shown list keeps its
                    // previous contents.
                    Utils.loge(TAG, "Envoi de l'adresse impossible : ${anError.errorDetail}")
                }
            })
        }

        /**
         * Relit les adresses de facturation du serveur dans Variables.ADDRESSES, puis la liste
         * affichée
         */
        fun loadAddresses() {
            // Uses the same tag and Basic auth header as the writes.
            Network.request(Network.Builder.get(URL.ADDRESSES).setTag(UrlTag.ADDRESSES)
                .addHeaders("Authorization", "Basic ${Network.authStr}"))
                .getAsJSONArray(object : JSONArrayRequestListener {
                    override fun onResponse(response: JSONArray) {
                        // Cleared and refilled in one callback, so the server's array replaces the
                        // shared list instead of merging into it; a reply of 3 items leaves
                        // exactly 3 entries.
                        Variables.ADDRESSES.clear()
                        Variables.ADDRESSES.addAll(Gson().fromJson(response.toString(), Array<AddressModel>::class.java))
                        // Reaches the adapter only through the singleton; before any addresses
                        // dialog has been opened the adapter is null and only the shared list
                        // changes.
                        mFragment?.mAddressAdapter?.notifyDataSetChanged()
                    }

                    override fun onError(anError: ANError) {
                        // On failure the shared list is left as it was.
                        Utils.loge(TAG, "Impossible de récupérer les adresses : ${anError.errorDetail}")
                    }
                })
        }

        /**
         * Returns true only when all three fields have text; each empty one gets the isEmpty error
         * string.
         */
        private fun isAddressValid(context: Context, address: EditText, cp: EditText, city: EditText): Boolean {
            var isValid = true
            if (address.text.isEmpty()) {
                address.error = context.getString(R.string.isEmpty)
                isValid = false
            }
            if (cp.text.isEmpty()) {
                cp.error = context.getString(R.string.isEmpty)
                isValid = false
            }
            if (city.text.isEmpty()) {
                city.error = context.getString(R.string.isEmpty)
                isValid = false
            }
            return isValid
        }
    }

    /**
     * The host must be an AppCompatActivity or the cast fails; when it has an action bar, the
     * title is hidden and the up arrow shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        val rootView = binding.root
        val bar = (activity as AppCompatActivity?)!!.supportActionBar
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false)
            bar.setDisplayHomeAsUpEnabled(true)
            bar.setHomeButtonEnabled(true)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Navigation goes through the back dispatcher, so any registered back callbacks still run.
        binding.toolbar.setNavigationOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        // The stored state is applied before the listener is attached, so restoring it does not
        // write the preference back.
        binding.switchNotifications.isChecked = prefs.getNotifications()
        binding.switchNotifications.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            prefs.setNotifications(isChecked)
        }

        // The calendar preference is stored as an int: 1 shows the switch on, any other value
        // shows it off.
        binding.switchCalendar.isChecked = prefs.getCalendar() == 1
        binding.switchCalendar.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            prefs.setCalendar(if (isChecked) 1 else 0)
        }

        setViews()
        initClickListeners()
    }

    private fun setViews() {
        // Colors the theme buttons from the saved mode without applying that mode again.
        setThemeButtons(prefs.getTheme())
    }

    private fun initClickListeners() {
        binding.infos.setOnClickListener { startActivity(Intent(context, AccountActivity::class.java)) }

        // Each tap builds a fresh dialog and a fresh adapter, then asks the server for the list;
        // rows change when loadAddresses notifies this adapter.
        binding.factAddresses.setOnClickListener {

            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(mContext, R.style.AlertDialogMaterialTheme))
            val dialogView = View.inflate(mContext, R.layout.dialog_addresses, null)
            builder.setView(dialogView)
            mAddressesDialog = builder.create()
            mAddressesDialog!!.show()
            mAddressesView = dialogView

            // The FAB closes the list and opens the editor in add mode; after a save, sendAddress
            // reloads the data but the list dialog stays closed.
            dialogView.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
                mAddressesDialog?.dismiss()
                editAddress(requireContext(), null)
            }
            mAddressAdapter = AddressAdapter(mContext, R.layout.row_address)
            val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recycler_view)
            val mLayoutManager = LinearLayoutManager(activity)
            mLayoutManager.orientation = RecyclerView.VERTICAL
            recyclerView.layoutManager = mLayoutManager
            recyclerView.setAdapter(mAddressAdapter)
            loadAddresses()
        }

        // Each theme row saves, highlights and applies its night mode through onThemeClick.
        binding.themeLightLayout.setOnClickListener {
            onThemeClick(AppCompatDelegate.MODE_NIGHT_NO)
        }
        binding.themeDarkLayout.setOnClickListener {
            onThemeClick(AppCompatDelegate.MODE_NIGHT_YES)
        }
        binding.themeFollowSystemLayout.setOnClickListener {
            onThemeClick(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        binding.logout.setOnClickListener {
            Variables.BASE_ACTIVITY.logout()
        }
        binding.delete.setOnClickListener {
            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(mContext, R.style.AlertDialogMaterialTheme))
            val dialogView = View.inflate(mContext, R.layout.dialog_delete_account, null)
            builder.setView(dialogView)
            mDeleteDialog = builder.create()
            mDeleteDialog!!.show()
            // Not cancelable, so the dialog closes only through its buttons or one of the results
            // below.
            mDeleteDialog!!.setCancelable(false)
            val deleteBt = dialogView.findViewById<MaterialButton>(R.id.button_action)
            val stopBt = dialogView.findViewById<MaterialButton>(R.id.cancel_action)
            val pwTxtInputLayout = dialogView.findViewById<TextInputLayout>(R.id.delete_account_password_Layout)
            val pwTxt = dialogView.findViewById<TextInputEditText>(R.id.delete_account_password)
            deleteBt.setOnClickListener {
                // Both buttons stay disabled while the request runs, which blocks a second submit
                // or a cancel mid-request.
                deleteBt.isEnabled = false
                stopBt.isEnabled = false
                // The password is read on the UI thread before the worker starts, because views
                // must not be touched from a background thread.
                val passwordTxt = pwTxt.text.toString()
                thread {
                    // A blocking call that returns an HTTP status code, hence the worker thread.
                    val response = AccountRequest.deleteAccount(passwordTxt)
                    // Switches back to the UI thread to touch views; if the fragment no longer has
                    // an activity, the result is dropped.
                    activity?.runOnUiThread {
                        when (response) {
                            200 -> {
                                mDeleteDialog?.dismiss()
                                displayDeleteSuccess(getString(R.string.delete_account_success))
                            }
                            // A wrong password keeps the dialog open with the error under the
                            // field, so the user can try again.
                            401 -> pwTxtInputLayout.error = getString(R.string.error_login_mdp)
                            // A conflict closes the dialog and explains that the account still has
                            // trips.
                            409 -> {
                                mDeleteDialog?.dismiss()
                                displayDeleteError(getString(R.string.delete_account_error_trips))
                            }
                            else -> {
                                mDeleteDialog?.dismiss()
                                displayDeleteError(getString(R.string.error_try_later))
                            }
                        }
                        // The buttons are re-enabled for every outcome, which is what makes the
                        // 401 retry possible.
                        deleteBt.isEnabled = true
                        stopBt.isEnabled = true
                    }
                }
            }
            stopBt.setOnClickListener {
                mDeleteDialog?.dismiss()
            }
        }
    }

    /**
     * Not cancelable, so the user has to tap OK, which only closes it.
     */
    private fun displayDeleteError(errorTxt: String) {
        MaterialAlertDialogBuilder(ContextThemeWrapper(requireContext(), R.style.AlertDialogMaterialTheme))
                .setMessage(errorTxt)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
    }

    /**
     * OK is the only way out and logs out through the base activity, ending the session of the
     * deleted account.
     */
    private fun displayDeleteSuccess(successTxt: String) {
        MaterialAlertDialogBuilder(ContextThemeWrapper(requireContext(), R.style.AlertDialogMaterialTheme))
                .setMessage(successTxt)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> Variables.BASE_ACTIVITY.logout() }
                .show()
    }

    private fun saveNewTheme(mode: Int) {
        prefs.setTheme(mode)
    }

    /**
     * Paints the chosen mode's text and icon in the accent color and the other two with the value
     * from ThemeUtils.getColorControlNormal, which ContextCompat.getColor takes as a color
     * resource id; a mode other than these three leaves all colors unchanged.
     */
    private fun setThemeButtons(mode: Int) {
        when (mode) {
            AppCompatDelegate.MODE_NIGHT_YES -> {
                binding.themeDarkTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeDarkIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeLightTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeLightIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeFollowSystemTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeFollowSystemIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
            }
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> {
                binding.themeFollowSystemTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeFollowSystemIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeDarkTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeDarkIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeLightTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeLightIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
            }
            AppCompatDelegate.MODE_NIGHT_NO -> {
                binding.themeLightTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeLightIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeDarkTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeDarkIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeFollowSystemTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeFollowSystemIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
            }
        }
    }
    /**
     * Saves and repaints before anything is applied, so the choice is stored before the activity
     * is rebuilt; with edit false it only stores and repaints.
     */
    private fun onThemeClick(mode: Int, edit: Boolean = true) {
        saveNewTheme(mode)
        setThemeButtons(mode)
        if (edit) {
            AppCompatDelegate.setDefaultNightMode(mode)
            // Recreating the host rebuilds this view, and onViewCreated then repaints the buttons
            // from the saved theme.
            activity?.recreate()
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }
}
