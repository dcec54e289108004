/*
 * Shows Places autocomplete predictions in a RecyclerView for a search screen and lets the user
 * save a prediction as a named favorite. Typing goes through getFilter: performFiltering calls
 * getPredictions, which waits on the Places client and keeps the result in mResultList.
 * publishResults then reloads the saved place ids, clears the list and re-adds the results through
 * addItems. Tapping a row hands the place id to the fragment. Tapping the heart opens a naming
 * dialog, fetches the place details (falling back to the geocoder receiver when there are no
 * address components) and ends in processAddFavorite. The row list, saved ids, last results and
 * click listener live in the companion object, so every instance of this adapter shares them.
 */
package fr.calnofen.allexi.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.RowAutocompleteBinding
import fr.calnofen.allexi.components.geocoder.GeocoderBridge
import fr.calnofen.allexi.components.geocoder.GeocodingConstants
import fr.calnofen.allexi.config.ConfigData
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.main.search.SearchFragment
import fr.calnofen.allexi.main.search.SearchFragment.Companion.runOnUI
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.PlaceUtils.getFetchPlaceRequest
import fr.calnofen.allexi.utils.Utils.logd
import fr.calnofen.allexi.utils.Utils.loge
import fr.calnofen.allexi.utils.Utils.logi
import fr.calnofen.allexi.utils.Utils.logw
import fr.calnofen.allexi.utils.Utils.sessionToken
import fr.calnofen.allexi.utils.Variables
import fr.calnofen.allexi.utils.getDouble
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * fragment owns the search bar and the favorite storage; mCaller supplies the progress view and
 * the layout shown when nothing matches.
 */
class PlaceArrayAdapter(private val fragment: CommandFragment,
                        private val mCaller: SearchFragment) :
    RecyclerView.Adapter<PlaceArrayAdapter.PlaceArrayViewHolder>(), Filterable {

    private var mPlacesClient: PlacesClient
    /**
     * Kept in a field so processAddFavorite can dismiss the dialog, including when it is reached
     * later from the geocoder callback.
     */
    private var addDialog: AlertDialog? = null
    /**
     * Heart button of the row whose favorite dialog was opened last; processAddFavorite recolors
     * this view, so a newer click replaces the target.
     */
    private var currCaller: View? = null
    /**
     * Highest position already animated, starting at -1 so position 0 animates; clearData does not
     * reset it, so after a new search only positions beyond the previous maximum animate.
     */
    private var lastPosition = -1
    /**
     * Its handler is on the main looper, so geocoder results reach onReceiveResult on the UI
     * thread, where processAddFavorite touches views.
     */
    private val placeArrayAddressResultReceiver: ResultReceiver

    init {
        mPlacesClient = BaseActivity.placesClient
        // Writes the shared companion snapshot of saved ids; publishResults refreshes it before
        // every new result set.
        mPlaceIds = SqlDatabase.getInstance(fragment.context).placeIds
        placeArrayAddressResultReceiver = PlaceArrayAddressResultReceiver(Handler(Looper.getMainLooper()))

        // mList is shared, so a new adapter starts by emptying rows left by any earlier instance.
        clearData()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceArrayViewHolder {
        val binding = RowAutocompleteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Each holder's init stores this listener in the shared mListener, so clicks from every
        // holder go to the listener created most recently.
        return PlaceArrayViewHolder(binding, object: PlaceArrayViewHolder.OnItemClick {
            /**
             * Called when the user clicks on a place item view.
             *
             * @param caller The view that was clicked.
             * @param icone The favorite button of the row.
             * @param position The position of the item clicked.
             */
            override fun onClick(caller: View, icone: View, position: Int) {
                // Only the row layout counts as a row tap; any other clicked view, here the
                // heart's layout, takes the favorite path.
                if (caller.id == R.id.layout_autocomplete) {
                    logd(TAG, "Place clicked = " + mList[position])
                    fragment.setSearchBarFromPlaceId(mList[position].placeId, CommandFragment.IS_SEARCHING_FROM)
                    fragment.setSearchAddress(false, false)
                } else {
                    // Saved before the dialog opens because the success path finishes
                    // asynchronously, after this method has returned.
                    currCaller = icone

                    val placeModel = mList[position]
                    // A place already marked as favorite only shows a toast, and no dialog is
                    // created.
                    if (placeModel.isFaved) {
                        val context = fragment.getContext()
                        val favoriteAlreadyExit = fragment.getContext()?.getString(R.string.favorite_already_exit)
                        Toast.makeText(context, favoriteAlreadyExit, Toast.LENGTH_SHORT).show()
                        return
                    }

                    val dialogBuilder = MaterialAlertDialogBuilder(
                        ContextThemeWrapper(fragment.requireContext(), R.style.AlertDialogMaterialTheme))
                    val inflater = fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val v = inflater.inflate(R.layout.dialog_favorite_name, null)
                    dialogBuilder.setView(v)
                    addDialog = dialogBuilder.create()
                    addDialog?.show()

                    val favoriteName = v.findViewById<TextInputEditText>(R.id.favorite_name)
                    val cancel = v.findViewById<Button>(R.id.button_cancel)
                    val validate = v.findViewById<Button>(R.id.button_action)
                    val validateLayout = v.findViewById<FrameLayout>(R.id.loading_layout)

                    favoriteName.setText(placeModel.name)
                    // Forces the soft keyboard open while the name field has focus, since a dialog
                    // does not request it by itself.
                    favoriteName.onFocusChangeListener = View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                        if (hasFocus) addDialog?.window?.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    }
                    // The place name is pre-filled and selected, so typing replaces it and
                    // validating unchanged keeps it.
                    favoriteName.selectAll()
                    cancel.setOnClickListener { addDialog?.dismiss() }
                    validate.setOnClickListener { _: View? ->
                        val placeId = placeModel.placeId
                        // With a null or blank id the toast is shown and the dialog stays open
                        // without any request.
                        if (placeId != null && !placeId.isBlank()) {
                            validateLayout.visibility = View.VISIBLE
                            // The typed name is taken at validation time, before the network call,
                            // so later edits in the field are ignored.
                            placeModel.givenName = favoriteName.text.toString()

                            logd(TAG, "[PLACE - FAVORIS] Set favorite from placeModel = $placeModel")

                            val fetchPlaceRequest = getFetchPlaceRequest(placeId)
                            // Listeners added without an executor run on the main thread, so they
                            // may update the overlay and views directly.
                            val placeResponse = mPlacesClient.fetchPlace(fetchPlaceRequest)
                            placeResponse.addOnSuccessListener { response: FetchPlaceResponse ->
                                try {
                                    val currPlace = response.place
                                    logi(TAG, "[PLACE - FAVORIS] fetchPlace result : $currPlace")

                                    // A place without coordinates is stored at 0.0, 0.0.
                                    placeModel.latitude  = currPlace.latLng?.latitude  ?: 0.0
                                    placeModel.longitude = currPlace.latLng?.longitude ?: 0.0

                                    val placeAddressComponents = currPlace.addressComponents
                                    // With address components the favorite is saved right away;
                                    // without them the geocoder gets the model with its
                                    // coordinates and replies through
                                    // placeArrayAddressResultReceiver.
                                    if (placeAddressComponents != null) {
                                        val addressComponents = PlaceUtils.getAddressComponents(placeAddressComponents.asList())
                                        placeModel.street   = addressComponents.street.value
                                        placeModel.number   = addressComponents.streetNumber
                                        placeModel.city     = addressComponents.city.value
                                        placeModel.zipCode  = addressComponents.postalCode
                                        placeModel.countryName = addressComponents.country
                                        logd(TAG, "[PLACE - FAVORIS] currPlaceModel = $placeModel")
                                        processAddFavorite(placeModel)
                                    } else {
                                        // No address components: resolve the address through the geocoder
                                        val context: Context = fragment.requireContext()
                                        GeocoderBridge.INSTANCE.getFromLocation(context, placeArrayAddressResultReceiver, placeModel)
                                    }
                                } catch (ex: RuntimeException) {
                                    // Handle the exception.
                                    loge(TAG, "[PLACE - FAVORIS] Une erreur est survenue lors de la récupération de l'adresse : ${ex.message}")
                                } finally {
                                    // After querying the API, end the session.
                                    sessionToken = null
                                    // Runs in finally, so the shared session token is cleared
                                    // after every successful fetch, even when building the model
                                    // threw.
                                    loge(TAG, "[PLACE - FAVORIS] Fin de la session, sessionToken mis à null")
                                }
                            }.addOnFailureListener { exception: Exception ->
                                if (exception is ApiException) {
                                    // Only an ApiException is handled: the loading overlay is
                                    // hidden and the token cleared, and the dialog stays open for
                                    // another try.
                                    val statusCode = exception.statusCode
                                    loge(TAG, "[PLACE - FAVORIS] Place not found: " + exception.message + " - Status code = " + statusCode)
                                    validateLayout.visibility = View.GONE

                                    loge(TAG, "[PLACE - FAVORIS] Fin de la session, sessionToken mis à null")
                                    sessionToken = null
                                }
                            }
                        } else {
                            Toast.makeText(fragment.getContext(), "[PLACE - FAVORIS] Non disponible", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Common end of both favorite paths: closes the dialog, fills and colors the saved heart view,
     * and passes the model to the fragment for storage.
     */
    private fun processAddFavorite(placeModel: PlaceModel) {
        addDialog?.dismiss()

        (currCaller as ImageButton).setImageResource(R.drawable.ic_favorite_24dp)
        (currCaller as ImageButton).setColorFilter(ContextCompat.getColor(fragment.requireContext(), R.color.colorAccent))
        fragment.addFavoriteWith(placeModel)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Add a place item to the adapter.
     * @param place Place item to be added.
     */
    fun addItem(place:PlaceModel) {
        mList.add(place)
        // The new row is the last one, so its index is size - 1; for example a fourth item is
        // reported at position 3.
        notifyItemInserted(mList.size - 1)
    }

    fun addItems(places: ArrayList<PlaceModel>?) {
        // Only the places kept by PlaceUtils.filterPlaces are added; isFaved is recomputed from
        // the current mPlaceIds, overriding the value set when the prediction was built.
        val filteredPlaces = PlaceUtils.filterPlaces(places)
        for (item in filteredPlaces) {
            item.isFaved = mPlaceIds.contains(item.placeId)
            addItem(item)
        }
    }

    /**
     * An empty list sends no notification; with 5 rows it clears them all and reports
     * notifyItemRangeRemoved(0, 5).
     */
    fun clearData() {
        val size = mList.size
        if (size > 0) {
            mList.subList(0, size).clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    override fun onBindViewHolder(holder: PlaceArrayViewHolder, position: Int) {
        val placeModel = mList[position]
        holder.binding.desc.text = placeModel.name
        holder.binding.descMore.text = placeModel.street
        // The heart reflects isFaved at bind time: filled and accent-colored when saved, outlined
        // and grey otherwise.
        if (placeModel.isFaved == true) {
            holder.binding.favButton.setImageResource(R.drawable.ic_favorite_24dp)
            holder.binding.favButton.setColorFilter(ContextCompat.getColor(fragment.requireContext(), R.color.colorAccent))
        } else {
            holder.binding.favButton.setImageResource(R.drawable.ic_favorite_outline_24dp)
            holder.binding.favButton.setColorFilter(ContextCompat.getColor(fragment.requireContext(), R.color.grey))
        }

        // Here you apply the animation when the view is bound
        setAnimation(holder.binding.layoutAutocomplete, position)
    }

    /**
     * Animates each position only on its first bind: after positions 0 to 4 are shown lastPosition
     * is 4, so scrolling back to 2 shows no animation and binding 5 animates.
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated.
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(fragment.context, R.anim.recycler_view_anim)

            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    /**
     * Holds the row binding and forwards clicks on the row and on the heart layout to the shared
     * mListener.
     */
    class PlaceArrayViewHolder(val binding: RowAutocompleteBinding,
                               listener: OnItemClick) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        /** Click listener for place list items. */
        interface OnItemClick {
            /**
             * Called when the user clicks on a place item view.
             *
             * @param caller The view that was clicked.
             * @param icone The favorite button of the row.
             * @param position The position of the item clicked.
             */
            fun onClick(caller:View, icone:View, position: Int)
        }

        /**
         * The constructor's listener goes into the companion field, not a per-holder one, so the
         * newest holder decides which listener every row uses.
         */
        init {
            mListener = listener
            binding.layoutAutocomplete.setOnClickListener(this)
            binding.favButtonLayout.setOnClickListener(this)
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        override fun onClick(v: View) {
            // The adapter position is read at click time, so it follows inserts and removals made
            // since the row was bound; a row being removed or not laid out yet has none.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            // The heart button is always passed as icone, whichever of the two views was clicked.
            mListener.onClick(v, binding.favButton, bindingAdapterPosition)
        }
    }

    /**
     * Blocks for up to 30 seconds while waiting on the Places task, so it is only called from
     * performFiltering on the filter's worker thread.
     */
    private fun getPredictions(constraint: CharSequence): ArrayList<PlaceModel> {
        logd(TAG, "[PLACE] Autocomplete predictions | getPredictions()")

        // The shared session token groups these requests with the later fetchPlace; the default
        // locale's language code is what gets sent as the region code.
        val builder = FindAutocompletePredictionsRequest.builder()
            .setRegionCode(Locale.getDefault().language)
            .setSessionToken(sessionToken)
            .setQuery(constraint.toString())

        val lastPosLat = BaseActivity.mPreferences.getDouble(Variables.MY_LOCATION.LAST_POS_LAT, 0.0)
        val lastPosLng = BaseActivity.mPreferences.getDouble(Variables.MY_LOCATION.LAST_POS_LNG, 0.0)
        // An origin is set only when both stored coordinates are non-zero; without one the
        // predictions have no distance.
        if (lastPosLat != 0.0 && lastPosLng != 0.0) {
            val origin = LatLng(lastPosLat, lastPosLng)
            logw(TAG, "[PLACE] Autocomplete predictions | set origin : $origin")
            builder.setOrigin(origin)
        }

        val request = builder.build()

        val findAutocompletePredictionsTask : Task<FindAutocompletePredictionsResponse> = mPlacesClient.findAutocompletePredictions(request)

        // The three failures are only logged; a timed-out or interrupted task is not successful,
        // so it falls through to an empty list.
        try {
            Tasks.await(findAutocompletePredictionsTask, 30, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            loge(TAG, "[PLACE] Autocomplete predictions | ExecutionException : ${e.message}")
        } catch (e: InterruptedException) {
            loge(TAG, "[PLACE] Autocomplete predictions | InterruptedException : ${e.message}")
        } catch (e: TimeoutException) {
            loge(TAG, "[PLACE] Autocomplete predictions | TimeoutException : ${e.message}")
        }

        val resultList = ArrayList<PlaceModel>()
        if (findAutocompletePredictionsTask.isSuccessful) {
            val findAutocompletePredictionsResponse = findAutocompletePredictionsTask.result
            for (prediction in findAutocompletePredictionsResponse.autocompletePredictions) {
                logd(TAG, "[PLACE] Autocomplete predictions | reponse : $prediction")
                val placeTypes = prediction.types
                logd(TAG, "[PLACE] Autocomplete predictions | placeTypes = $placeTypes")
                // Predictions typed "political" are dropped, and "point_of_interest" ones are
                // flagged as POI.
                if (!placeTypes.contains("political")) {
                    val name = prediction.getPrimaryText(StyleSpan(Typeface.BOLD)).toString()
                    val desc = prediction.getSecondaryText(StyleSpan(Typeface.NORMAL)).toString()
                    val isFaved = mPlaceIds.contains(prediction.placeId)
                    val placeModel = PlaceModel(prediction.placeId, name, desc, isFaved)
                    placeModel.distance = prediction.distanceMeters
                    if (placeTypes.contains("point_of_interest"))
                        placeModel.isPOI = true
                    logd(TAG, "[PLACE] Autocomplete predictions | new placeModel to add : $placeModel")
                    resultList.add(placeModel)
                }
            }
        } else {
            loge(TAG, "[PLACE] Place not found")
        }

        // Tri par distance (du plus proche au plus éloigné) - ne s'applique pas au multi-groupes et couv. nationale
        if (!ConfigData.multiGroups && !ConfigData.couvertureNationale)
            // compareValues puts null distances first, so distances 1200, null, 300 become null,
            // 300, 1200; the sort is skipped when multiGroups or couvertureNationale is set.
            resultList.sortWith { p1: PlaceModel, p2: PlaceModel -> compareValues(p1.distance, p2.distance) }

        return resultList
    }

    override fun getFilter(): Filter {
        // A new Filter is built on each call, but results go through the shared mResultList rather
        // than the instance.
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Filtering runs off the UI thread, so the progress fade-in is posted to it with
                // runOnUI.
                runOnUI {
                    mCaller.mProgress?.isClickable = true
                    mCaller.mProgress?.animate()?.alpha(1f)
                        ?.setDuration(300)
                        ?.setInterpolator(BaseActivity.interpolatorIn)
                        ?.start()
                }

                val results = FilterResults()
                if (constraint != null) {
                    // The shared mResultList is replaced on every non-null constraint; a null
                    // constraint leaves it as it was and returns zero results.
                    mResultList = getPredictions(constraint)

                    // An empty prediction list leaves count at 0, which publishResults treats as
                    // no results.
                    if (null != mResultList && !mResultList!!.isEmpty()) {
                        results.values = mResultList
                        results.count = mResultList?.size ?: 0
                    }
                }
                return results
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults?) {
                runOnUI {
                    mCaller.mProgress?.isClickable = false
                    mCaller.mProgress?.animate()?.alpha(0f)
                        ?.setDuration(300)
                        ?.setInterpolator(BaseActivity.interpolatorIn)
                        ?.start()
                }

                // Saved ids are reloaded so favorites added since the last search show as filled
                // hearts.
                mPlaceIds = SqlDatabase.getInstance(fragment.context).placeIds
                clearData()
                if (null != results && results.count > 0) {
                    mCaller.mLayout?.visibility = View.INVISIBLE
                    // Rows come from the shared mResultList rather than results.values, and
                    // mCaller's layout is hidden while results are shown and made visible when
                    // there are none.
                    addItems(mResultList)
                } else {
                    mCaller.mLayout?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Only SUCCESS_RESULT is handled, and other codes are ignored; the PlaceModel is read from the
     * result bundle.
     */
    inner class PlaceArrayAddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            if (resultCode == GeocodingConstants.SUCCESS_RESULT) {
                val placeModel: PlaceModel? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        // From API 33 the typed getParcelable is used; older versions use the
                        // untyped call and a safe cast.
                        resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", PlaceModel::class.java)
                    else
                        resultData.getParcelable<Parcelable>("fr.enozis.eappli.ADDRESS_DATA_EXTRA") as? PlaceModel
                // A missing model returns without closing the dialog, which keeps showing its
                // loading overlay.
                if (null == placeModel) return

                logd(TAG, "[GEOCODER] PlaceArrayAddressResultReceiver - onReceiveResult [SUCCESS] : placeModel = $placeModel")

                processAddFavorite(placeModel)
            }
        }
    }

    /**
     * State shared by every adapter and holder: the row list, the saved place ids, the latest
     * filter results and the click listener.
     */
    companion object {
        private const val TAG = "PlaceArrayAdapter"
        private var mResultList: ArrayList<PlaceModel>? = null
        private var mPlaceIds: List<String> = emptyList()
        private val mList = ArrayList<PlaceModel>()
        lateinit var mListener: PlaceArrayViewHolder.OnItemClick
    }
}
