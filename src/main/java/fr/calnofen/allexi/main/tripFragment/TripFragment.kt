/*
 * Hosts a two-tab pager of upcoming and past trips, fills those tabs from the booking endpoint,
 * and also rates a trip and downloads and opens its receipt. requestTrips drives the two child
 * fragments: it first turns on their refresh or load-more indicator, then on reply stops it,
 * clears the list for a first page, sorts the bookings and passes them on. A broadcast receiver is
 * registered in onViewCreated and unregistered in onDestroy; it reloads the first ten upcoming
 * trips. For a receipt, setTripId must run before verifyStoragePermissions, which either asks for
 * storage permission or calls getReceipt; getReceipt writes the base64 document to a file in the
 * external cache and hands it to a PDF viewer. One shared instance lives in the companion, and the
 * child tabs are shared instances too.
 */
package fr.calnofen.allexi.main.tripFragment

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentTripBinding

import fr.calnofen.allexi.adapter.RatingAdapter
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.MainApplication
import fr.calnofen.allexi.model.RatingModel
import fr.calnofen.allexi.model.TripList
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.ExternalStorageUtil
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logi
import fr.calnofen.allexi.utils.Variables.BASE_ACTIVITY

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections

import okhttp3.Response

import org.json.JSONObject

class TripFragment : Fragment() {

    /**
     * Backing field for binding: null before onCreateView and after onDestroyView, so binding
     * throws outside that window.
     */
    private var _binding: FragmentTripBinding? = null

    /**
     * Progress bar of the most recent rating dialog; each call to createRatingDialog replaces it.
     */
    private var mProgressCriteria: ProgressBar? = null
    /**
     * Adapter of the most recent rating dialog; the send button reads row 0 from this field, not
     * from a local, so it always sees the adapter of the latest dialog.
     */
    private var mRatingAdapter: RatingAdapter? = null
    /**
     * Read by getReceipt for both the request path and the file name, so setTripId has to be
     * called before verifyStoragePermissions.
     */
    private var tripId: String? = null

    /**
     * Page 0 of the pager, and the target of requestTrips for every type other than "old"; the
     * shared instance is fetched on first use.
     */
    val tripCommingFragment: TripComingFragment by lazy { TripComingFragment.instance }

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Page 1 of the pager, and the target of requestTrips when type is "old".
     */
    internal val tripDoneFragment: TripDoneFragment by lazy { TripDoneFragment.instance }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentTripBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is tied to the activity's fragment manager and lifecycle, not to this
        // fragment's child fragment manager.
        val sectionsPagerAdapter = SectionsPagerAdapter(requireActivity())

        // The cast assumes an AppCompatActivity host and throws ClassCastException otherwise; the
        // title is hidden and the up arrow is shown.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
        // The toolbar's navigation icon goes through the back dispatcher, so the up arrow behaves
        // like the system back action.
        binding.toolbar.setNavigationOnClickListener { _: View? -> requireActivity().onBackPressedDispatcher.onBackPressed() }

        val viewPager: ViewPager2 = binding.container
        // The pages are the single instances above: a state saved under another activity's
        // fragment manager (the screen rotated) names pages it no longer holds, so none is kept.
        viewPager.isSaveEnabled = false
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = binding.tabs

        // Tab titles follow the adapter's positions: 0 is the coming tab and 1 the done tab; any
        // other position would get an empty title, but the adapter only reports two.
        TabLayoutMediator(
            tabs, viewPager
        ) { tab: TabLayout.Tab, position: Int ->
            var title = ""
            if (position == 0) {
                title = getString(R.string.courses_pager2)
            } else if (position == 1) {
                title = getString(R.string.courses_pager3)
            }
            tab.text = title
        }.attach()

        // Paired with unregisterTripsReceiver in onDestroy; while registered, the receiver reloads
        // the coming trips through requestTrips.
        registerTripsReceiver()
    }

    override fun onResume() {
        super.onResume()
        logd(TAG, "onResume")
    }

    /**
     * Fixed two-page adapter that returns the existing shared tab fragments instead of creating
     * new ones.
     */
    inner class SectionsPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {

        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            // Any position other than 0 or 1 falls back to the coming tab.
            return if (position == 0) {
                tripCommingFragment
            } else if (position == 1) {
                tripDoneFragment
            } else tripCommingFragment
        }
    }

    /**
     * Opens a rating dialog with a single row prefilled with rating and comment; confirming posts
     * both to the rating endpoint under the booking's path. An empty tripId shows nothing. The
     * dialog is built on BASE_ACTIVITY rather than on this fragment's own context.
     */
    fun createRatingDialog(tripId: String, rating: Float = 0f, comment: String? = null) {

        if ("" == tripId) {
            return
        }
        val mContext: Context = BASE_ACTIVITY
        val builder =
            MaterialAlertDialogBuilder(ContextThemeWrapper(mContext, R.style.AlertDialogMaterialTheme))
        val inflater = BASE_ACTIVITY.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A null parent is passed because the dialog gets the view through setView, not by adding
        // it to a parent.
        val view = inflater.inflate(R.layout.dialog_rating, null)
        builder.setView(view)
        val dialog = builder.create()
        // The dialog is shown first; the lookups below still work because they search the view
        // that was inflated above.
        dialog.show()
        mProgressCriteria = view.findViewById(R.id.progress)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        val mLayoutManager = LinearLayoutManager(mContext)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = mLayoutManager
        val button = view.findViewById<Button>(R.id.button_action)
        // The button is handed to the adapter; the !! throws if the layout has no button_action.
        mRatingAdapter = RatingAdapter(BASE_ACTIVITY, R.layout.row_rating, button!!)
        mProgressCriteria?.visibility = View.GONE
        // The only row, with id "1"; the click handler reads getItem(0), so it must stay the first
        // item added.
        val ratingModel = RatingModel()
        ratingModel.id = "1"
        ratingModel.title = "Noter la course"
        ratingModel.rating = rating
        mRatingAdapter!!.addItem(ratingModel)
        recyclerView.adapter = mRatingAdapter

        // Initialize comment edittext
        val editTextComment = view.findViewById<EditText>(R.id.comment)
        editTextComment.setText(comment)

        // Button clicked
        button.setOnClickListener {
            val ratingModel1 = mRatingAdapter!!.getItem(0)
            // 0f means no rating was chosen, and 0f is the default argument:
            // createRatingDialog("42") with the row left untouched shows error_rating when sent
            // and makes no request.
            if (ratingModel1.rating == 0f) {
                Toast.makeText(MainApplication.instance, R.string.error_rating, Toast.LENGTH_SHORT)
                    .show()
            } else {
                // Build the request
                val builder2 = Network.Builder.post(URL.BOOKING.endpoint + "/" + tripId + URL.RATING.endpoint)
                    .setTag(UrlTag.RATING)
                    .addHeaders("Authorization", "Basic " + Network.authStr)
                    .setContentType("application/json")
                    .addBodyParameter("rate", ratingModel1.rating.toString())
                    .addBodyParameter("comment", editTextComment.text.toString())

                // Send the request
                Network.request(builder2).getAsOkHttpResponse(object : OkHttpResponseListener {
                    override fun onResponse(response: Response?) {
                        // Only an exact 200 counts as success; a 201 or 204 shows the error toast
                        // and leaves the dialog open for another try.
                        if (response != null && response.code == 200) {
                            Toast.makeText(
                                MainApplication.instance,
                                R.string.thanks_rate,
                                Toast.LENGTH_SHORT
                            ).show()
                            dialog.dismiss()
                        } else {
                            Toast.makeText(
                                MainApplication.instance,
                                R.string.error_try_later,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // On a network failure the dialog also stays open.
                    override fun onError(anError: ANError) {
                        Toast.makeText(MainApplication.instance, R.string.error_try_later, Toast.LENGTH_SHORT)
                            .show()
                    }
                })
            }
        }

        // Cancel button
        val buttonCancel = view.findViewById<Button>(R.id.button_cancel)
        // Cancel closes the dialog without sending anything.
        buttonCancel.setOnClickListener { v: View? -> dialog.dismiss() }
    }

    /**
     * Loads one page of trips. start is the offset, lenght the page size, and "old" selects the
     * done tab while any other type selects the coming tab. With start 0 the refresh indicator is
     * used only when isPullToRefresh is true; a non-zero start uses load-more. Example:
     * requestTrips(10, 10, "old") shows load-more on the done tab, sends start=10 and length=10,
     * and appends the results without clearing.
     */
    fun requestTrips(start: Int, lenght: Int, type: String, isPullToRefresh: Boolean = true) {
        if (start == 0) {
            if (isPullToRefresh) {
                if (type == "old") {
                    tripDoneFragment.refreshLayout()
                } else {
                    tripCommingFragment.refreshLayout()
                }
            }
        } else {
            if (type == "old") {
                tripDoneFragment.loadMoreLayout()
            } else {
                tripCommingFragment.loadMoreLayout()
            }
        }

        // Build the request
        val mBuilder = Network.Builder.get(URL.BOOKING_READ)
            .setTag(UrlTag.BOOKING_READ)
            .addHeaders("Authorization", "Basic " + Network.authStr)
            .addQueryParameter("length", lenght.toString())
            .addQueryParameter("start", start.toString())
            .addQueryParameter("type", type)

        // Send the request
        Network.request(mBuilder).getAsJSONObject(object : JSONObjectRequestListener {
            // Stops the same indicator that was chosen before the request, using the same start
            // and isPullToRefresh tests, so each indicator that was turned on is turned off.
            override fun onResponse(response: JSONObject) {
                if (start == 0) {

                    if (isPullToRefresh) {
                        if (type == "old") {
                            tripDoneFragment.stopRefreshing()
                        } else {
                            tripCommingFragment.stopRefreshing()
                        }
                    }
                } else {
                    if (type == "old") {
                        tripDoneFragment.stopLoadMore()
                    } else {
                        tripCommingFragment.stopLoadMore()
                    }
                }

                try {
                    // A first page replaces the list. The clear happens before parsing, so a parse
                    // failure leaves the tab empty.
                    if (start == 0) {
                        if (type == "old") {
                            tripDoneFragment.clearData()
                        } else {
                            tripCommingFragment.clearData()
                        }
                    }
                    // Gson maps the whole reply onto TripList; if bookings is null, nothing is
                    // added.
                    val mBookings = Gson().fromJson(
                        response.toString(),
                        TripList::class.java
                    )
                    // Copied to a mutable list so it can be sorted in place.
                    val bookings: MutableList<TripList.Booking>? = mBookings.bookings?.toMutableList()
                    if (type == "old") {
                        if (bookings != null) {
                            // Past trips use the reverse of Booking's natural order and upcoming
                            // trips the natural order itself, so Booking's compareTo decides both
                            // orders.
                            Collections.sort(bookings, Collections.reverseOrder())
                        }
                    } else {
                        bookings?.sort()
                    }
                    if (bookings != null) {
                        if (type == "old") {
                            // The second argument tells the tab whether this is a first page.
                            tripDoneFragment.addAll(bookings, start == 0)
                        } else {
                            tripCommingFragment.addAll(bookings, start == 0)
                        }
                    }
                } catch (ex: JsonParseException) {
                    // Only JsonParseException is caught here; any other exception from clearData
                    // or addAll escapes the listener.
                    loge(TAG, "Erreur : " + ex.message)
                    SnackBar(BASE_ACTIVITY.findViewById(android.R.id.content))
                        .show("Une erreur est survenue", Snackbar.LENGTH_LONG)
                }
            }

            // On failure, start 0 stops the refresh indicator even when isPullToRefresh was false
            // and it was never started.
            override fun onError(anError: ANError) {
                SnackBar(BASE_ACTIVITY.findViewById(android.R.id.content))
                    .show(BASE_ACTIVITY.getString(R.string.error_connectivity), Snackbar.LENGTH_LONG)
                if (start == 0) {
                    if (type == "old") {
                        tripDoneFragment.stopRefreshing()
                    } else {
                        tripCommingFragment.stopRefreshing()
                    }
                } else {
                    if (type == "old") {
                        tripDoneFragment.stopLoadMore()
                    } else {
                        tripCommingFragment.stopLoadMore()
                    }
                }
            }
        })
    }

    /**
     * Single-method callback for asking a list for its next page.
     */
    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    /**
     * Reacts only to the update action below; other actions fall through the when without effect.
     * It reloads the first ten upcoming trips.
     */
    private val updateTripsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            try {
                when (intent.action) {

                    "com.welremex.tessa.taxi_toulouse.updateCTrips" -> {
                        logd(TAG, "[UPDATE TRIP] updateTripsReceiver | action UPDATE_COMING_TRIPS")
                        // isPullToRefresh defaults to true, so the coming tab shows its refresh
                        // indicator and is cleared and refilled.
                        requestTrips(0, 10, "new")
                    }
                }
            } catch (e: Exception) {
                // Any exception is logged instead of being thrown out of onReceive.
                loge(TAG, "ERREUR BroadcastEventReceiver updateTripsReceiver " + e.message)
            }
        }
    }

    private fun registerTripsReceiver() {

        logd(TAG, "[UPDATE TRIP] updateTripsReceiver | register")

        try {
            val filter = IntentFilter()
            filter.addAction("com.welremex.tessa.taxi_toulouse.updateCTrips")

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
            // registered on the activity, not on the view.
            ContextCompat.registerReceiver(
                requireActivity(), updateTripsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
            )

        } catch (e: Exception) {
            loge(TAG, "Impossible d'enregistrer updateTripsReceiver : " + e.message)
        }
    }

    private fun unregisterTripsReceiver() {
        logd(TAG, "[UPDATE TRIP] updateTripsReceiver | unregister")
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged here as already unregistered.
            requireActivity().unregisterReceiver(updateTripsReceiver)
        } catch (e: java.lang.Exception) {
            logi(TAG, "updateTripsReceiver is already unregistered")
        }
    }

    /**
     * The runtime check applies only from API 23 through S_V2 (32). Below 23 the permission is
     * granted at install, and above 32 WRITE_EXTERNAL_STORAGE is no longer granted to apps, so
     * those levels fetch directly. Example: on API 33 getReceipt runs at once; on API 30 without
     * the grant a prompt appears and no download starts here.
     */
    fun verifyStoragePermissions() {
        val apiLevel = Build.VERSION.SDK_INT
        if (apiLevel < Build.VERSION_CODES.M || apiLevel > Build.VERSION_CODES.S_V2) {
            getReceipt()
            return
        }
        // Check if we have write permission
        val permission = ActivityCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                requireActivity(),
                PERMISSIONS_STORAGE,
                BaseActivity.REQUEST_EXTERNAL_STORAGE
            )
        } else {
            getReceipt()
        }
    }

    /**
     * Must run before verifyStoragePermissions, because getReceipt reads tripId.
     */
    fun setTripId(id: String) {
        tripId = id
    }

    private fun getReceipt() {

        // -1 is the default when no usr_id is stored; the download is then skipped and only
        // logged.
        val usrId = BaseActivity.mPreferences.getInt("usr_id", -1)
        if (usrId == -1) {
            loge(TAG, "Impossible de télécharger le reçu")
            return
        }
        val mBuilder =
            Network.Builder.get(URL.AKOSCB_USER.endpoint + "/" + usrId + URL.AKOSCB_BOOKING.endpoint + "/" + tripId + URL.AKOSCB_RECEIPT_DOC.endpoint + "/2")
                .setTag(UrlTag.AKOSCB_GET_RECEIPT)
                .addHeaders("Authorization", "Basic " + Network.authStr)

        Network.request(mBuilder).getAsJSONObject(object : JSONObjectRequestListener {
            // A null reply is ignored without telling the user.
            override fun onResponse(response: JSONObject?) {

                if (response == null) {
                    return
                }

                // One file name per trip, so downloading the same trip again overwrites the
                // earlier file.
                val fileName = "receipt_$tripId.pdf"

                try {
                    // getString throws JSONException when the key is missing; the catch below
                    // turns that into a toast.
                    val document: String =
                        response.getString("document") // The document is encode in base 64
                    // writeFileExternalStorage handles its own errors, so readFileInternalStorage
                    // runs even when nothing was written; it then logs a missing file or opens an
                    // earlier copy with the same name.
                    writeFileExternalStorage(document, fileName)
                    readFileInternalStorage(fileName)
                } catch (ex: Exception) {
                    Toast.makeText(
                        context,
                        "Une erreur est survenue lors du téléchargement du reçu",
                        Toast.LENGTH_LONG
                    ).show()
                    loge(TAG, "Impossible de télécharger le reçu : " + ex.message)
                }
            }

            // A network failure is only logged; the user gets no message.
            override fun onError(anError: ANError) {
                loge(TAG, "Impossible de télécharger le reçu")
            }
        })
    }

    /**
     * Write the receipt in a file
     *  1. Check if external storage is available
     *  2. Get the private cache external storage
     *  3. Write the file
     */
    fun writeFileExternalStorage(document: String, fileName: String) {
        // Decode and stream errors inside land in the outer catch and show a toast.
        try {
            if (ExternalStorageUtil.isExternalStorageMounted()) {

                val baseDir: String =
                    ExternalStorageUtil.getPrivateCacheExternalStorageBaseDir(requireContext())
                val receiptDirectory = File(baseDir, fileName)

                try {
                    // createNewFile returns false when the file already exists; that result is not
                    // needed because FileOutputStream creates or truncates the file anyway.
                    receiptDirectory.createNewFile()
                } catch (e: IOException) {
                    loge(TAG, "Impossible de créer le fichier : " + e.message)
                }
                // Opening the stream truncates an existing file, so an earlier receipt for the
                // same trip is replaced.
                val fileOutputStream = FileOutputStream(receiptDirectory)
                fileOutputStream.write(Utils.decodeBase64ToByteArray(document))
                fileOutputStream.flush()
                fileOutputStream.close()

                loge(
                    TAG,
                    "Sauvegarde du reçu à l'emplacement : " + receiptDirectory.absolutePath + "\""
                )
            }
        } catch (ex: java.lang.Exception) {
            loge(TAG, "Impossible de sauvegarder le fichier : " + ex.message)
            Toast.makeText(context, "Impossible de sauvegarder le reçu", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Read a file in the private cache external storage and get the URI
     *  1. Get the private cache external storage
     *  2. Check that the file exists
     *  3. Open the file
     */
    fun readFileInternalStorage(fileName: String) {
        // Builds the same directory and name as the writer, so both depend on
        // getPrivateCacheExternalStorageBaseDir returning the same path.
        try {
            val baseDir: String =
                ExternalStorageUtil.getPrivateCacheExternalStorageBaseDir(requireContext())
            val receiptDirectory = File(baseDir, fileName)

            if (receiptDirectory.exists()) {

                loge(
                    TAG,
                    "Ouverture du reçu depuis l'emplacement : " + receiptDirectory.absolutePath
                )

                // The authority must match a FileProvider declared in the manifest whose paths
                // cover this directory; otherwise getUriForFile throws IllegalArgumentException,
                // which is caught by the outer handler.
                val mPdfUri = FileProvider.getUriForFile(
                    requireActivity(),
                    "com.welremex.tessa.taxi_toulouse.receipt",
                    receiptDirectory
                )
                val viewPdfIntent = Intent(Intent.ACTION_VIEW)
                viewPdfIntent.setDataAndType(mPdfUri, "application/pdf")
                // The read grant lets the viewer open this content URI without any storage
                // permission of its own.
                viewPdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                viewPdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // Having no PDF viewer installed is handled separately, so the user gets that
                    // specific message.
                    startActivity(viewPdfIntent)
                } catch (e: ActivityNotFoundException) {
                    loge(
                        TAG,
                        "Aucune application ne peut afficher le reçu : " + e.message
                    )
                    Toast.makeText(
                        context,
                        "Vous ne disposez d'aucune application permettant d'ouvrir les fichiers PDF",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                loge(TAG, "Le fichier n'existe pas !")
            }
        } catch (ex: Exception) {
            loge(TAG, "Impossible d'ouvrir le reçu : " + ex.message)
            Toast.makeText(
                context,
                "Une erreur est survenue lors de l'ouverture du reçu",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding once the view is gone; binding throws after this point.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the registration made in onViewCreated; a failure inside, including when no
        // activity is attached, is caught and logged.
        unregisterTripsReceiver()
    }

    companion object {
        private const val TAG = "TripFragment"
        /**
         * Cached instance, created by the instance getter on first access and reused after that.
         */
        private var mFragment: TripFragment? = null
        fun getInstance(): TripFragment = instance
        /**
         * The JvmName keeps this getter from clashing on the JVM with getInstance(), since both
         * would otherwise compile to getInstance.
         */
        @get:JvmName("instanceProp")
        val instance: TripFragment
            get() {
                if (mFragment == null) {
                    mFragment = TripFragment()
                }
                return mFragment!!
            }
        /**
         * Both storage permissions are requested together, even though only the write grant is
         * checked before the request.
         */
        private val PERMISSIONS_STORAGE = arrayOf<String>(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}
