/*
 * Fills a RecyclerView with place suggestions for a train search, where the user can tap a row to
 * use it as the search origin or tap its heart to save it as a named favorite. Rows arrive through
 * addItems, which filters the incoming list and marks each place as faved when its placeId is
 * among the ids read from SqlDatabase at construction. Saving opens a naming dialog and then
 * fetches the place through the Places client. The favorite is stored in processAddFavorite,
 * either right away when address components come back or after the geocoder answers through the
 * result receiver. The row list and the click listener live in the companion object.
 */
package fr.calnofen.allexi.adapter

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.RowAutocompleteBinding

import fr.calnofen.allexi.components.geocoder.GeocoderBridge
import fr.calnofen.allexi.components.geocoder.GeocodingConstants
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.main.search.SearchTrainFragment
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

import java.util.ArrayList

/**
 * Construction reads the saved place ids once and calls caller.requestTrain(false) once; fragment
 * supplies the context, the dialogs and the search and favorite callbacks.
 */
class SearchTrainAdapter(private val fragment: CommandFragment, caller: SearchTrainFragment) : RecyclerView.Adapter<SearchTrainAdapter.SearchTrainViewHolder>() {

    private val mPlacesClient: PlacesClient
    /**
     * Snapshot taken in init; this adapter never adds to it, so a save made here is reflected only
     * through the model's isFaved flag.
     */
    private val mPlaceIds: List<String>
    /**
     * Highest position animated so far. It starts at -1 so position 0 animates on the first bind,
     * and clearData does not reset it.
     */
    private var lastPosition = -1

    /**
     * Heart ImageButton of the row whose save is in progress; processAddFavorite casts it to
     * ImageButton, so a heart tap must set it first.
     */
    private var currCaller: View? = null
    /**
     * Naming dialog currently open; both the cancel button and processAddFavorite dismiss it.
     */
    private var addDialog: AlertDialog? = null

    /**
     * Bound to the main looper, so onReceiveResult runs on the UI thread and may touch views.
     */
    private val searchTrainAddressResultReceiver: ResultReceiver

    init {
        val db = SqlDatabase.getInstance(fragment.context)
        mPlacesClient = BaseActivity.placesClient
        mPlaceIds = db.placeIds
        caller.requestTrain(false)

        searchTrainAddressResultReceiver = SearchTrainAddressResultReceiver(Handler(Looper.getMainLooper()))
    }

    /**
     * Counts the shared companion list, so every instance reports the same size.
     */
    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Handles the geocoder reply when fetchPlace returned no address components. Only a success
     * code with a PlaceModel under the address key continues to processAddFavorite; any other
     * reply is ignored and the dialog stays open.
     */
    inner class SearchTrainAddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            val currPlaceModel: PlaceModel?

            // 0 means the geocoder resolved the address
            if (resultCode == GeocodingConstants.SUCCESS_RESULT) {
                // API 33 added the typed getParcelable. Older releases use the untyped form with a
                // safe cast, which yields null for any other type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    currPlaceModel = resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", PlaceModel::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    currPlaceModel = resultData.getParcelable<Parcelable>("fr.enozis.eappli.ADDRESS_DATA_EXTRA") as? PlaceModel
                }
                if (currPlaceModel != null) {
                    Utils.logd(TAG, "[GEOCODER] SearchTrainAddressResultReceiver - onReceiveResult [SUCCESS] : placeModel = $currPlaceModel")
                    processAddFavorite(currPlaceModel)
                }
            }
        }
    }

    /**
     * Finishes a save: it closes the dialog, fills the last tapped heart in the accent color,
     * flags the model and hands it to the fragment.
     */
    private fun processAddFavorite(currPlaceModel: PlaceModel) {
        addDialog?.dismiss()
        (currCaller as ImageButton).setImageResource(R.drawable.ic_favorite_24dp)
        (currCaller as ImageButton).setColorFilter(ContextCompat.getColor(fragment.requireContext(), R.color.colorAccent))
        // The listed place (the geocoder hands back the same object) keeps its heart when rebound.
        currPlaceModel.isFaved = true
        fragment.addFavoriteWith(currPlaceModel)
    }

    /**
     * Each new holder copies this listener into the shared mListener, replacing the one stored
     * before.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchTrainViewHolder {
        val searchItemView = RowAutocompleteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SearchTrainViewHolder(searchItemView, object : SearchTrainViewHolder.OnItemClick {
            override fun onClick(caller: View, icone: View, position: Int) {
                // Rows without a placeId can be neither searched nor saved, so they only show a
                // toast.
                if (mList[position].placeId != null) {
                    // A tap on the row body fills the search bar from this place in
                    // IS_SEARCHING_FROM mode and leaves address search; the only other view
                    // sending clicks here is the heart layout.
                    if (caller.id == R.id.layout_autocomplete) {
                        fragment.setSearchBarFromPlaceId(mList[position].placeId, CommandFragment.IS_SEARCHING_FROM)
                        fragment.setSearchAddress(false, false)
                    } else {
                        // Kept before the dialog opens so the asynchronous save can later recolor
                        // this heart.
                        currCaller = icone

                        val placeModel = mList[position]
                        val alreadyPresent = placeModel.isFaved
                        // The flag comes from addItems or from an earlier save in
                        // processAddFavorite.
                        if (alreadyPresent) {
                            Toast.makeText(fragment.context, fragment.context?.getString(R.string.favorite_already_exit), Toast.LENGTH_SHORT).show()
                        } else {
                            val builder : MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(ContextThemeWrapper(fragment.requireContext(), R.style.AlertDialogMaterialTheme))

                            // The layout is inflated with a null parent because the dialog, not a
                            // view group, owns it.
                            val inflater: LayoutInflater = Variables.BASE_ACTIVITY.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            val dialogView = inflater.inflate(R.layout.dialog_favorite_name, null)
                            builder.setView(dialogView)
                            addDialog = builder.create()

                            addDialog?.show()

                            val favoriteName = dialogView.findViewById<TextInputEditText>(R.id.favorite_name)
                            val cancelButton = dialogView.findViewById<Button>(R.id.button_cancel)
                            val actionButton = dialogView.findViewById<Button>(R.id.button_action)
                            val loadingLayout = dialogView.findViewById<FrameLayout>(R.id.loading_layout)

                            // Prefilled with the place name and fully selected so typing replaces
                            // it; when the field gains focus, the dialog forces the soft keyboard
                            // visible.
                            favoriteName.setText(placeModel.name)
                            favoriteName.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
                                if (hasFocus) {
                                    addDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                                }
                            }
                            favoriteName.selectAll()

                            cancelButton.setOnClickListener {
                                addDialog?.dismiss()
                            }
                            actionButton.setOnClickListener {
                                val placeId = placeModel.placeId

                                // A null or blank id shows a toast and leaves the dialog open.
                                if (!placeId.isNullOrBlank()) {

                                    // Shown while the fetch runs. On success it goes away only
                                    // when processAddFavorite dismisses the dialog.
                                    loadingLayout.visibility = View.VISIBLE


                                    // on récup le nom donné par l'user
                                    placeModel.givenName = favoriteName.text.toString()
                                    Utils.logd(TAG, "[PLACE - FAVORIS] Set favorite from placeModel = $placeModel")

                                    // The request is built by PlaceUtils, and both listeners run
                                    // once the fetch completes.
                                    mPlacesClient.fetchPlace(PlaceUtils.getFetchPlaceRequest(placeId)).addOnSuccessListener { response ->
                                        try {
                                            val place = response.place
                                            Utils.logi(TAG, "[PLACE - FAVORIS] fetchPlace result : $place")

                                            val latLng = place.latLng

                                            // A place without latLng is stored at 0.0, 0.0.
                                            placeModel.latitude = latLng?.latitude ?: 0.0
                                            placeModel.longitude = latLng?.longitude ?: 0.0

                                            // With address components, the favorite is saved here.
                                            // Without them, the geocoder receives the model and
                                            // the save resumes in
                                            // SearchTrainAddressResultReceiver.
                                            place.addressComponents?.let {
                                                val myAddress = PlaceUtils.getAddressComponents(it.asList())
                                                placeModel.street = myAddress.street.value //Name street
                                                placeModel.number = myAddress.streetNumber //Number street
                                                placeModel.city = myAddress.city.value // City name
                                                placeModel.zipCode = myAddress.postalCode
                                                placeModel.countryName = myAddress.country //Country name

                                                Utils.logd(TAG, "[PLACE - FAVORIS] currPlaceModel = $placeModel")

                                                processAddFavorite(placeModel)

                                            } ?: run {
                                                GeocoderBridge.INSTANCE.getFromLocation(fragment.requireContext(), searchTrainAddressResultReceiver, placeModel)
                                            }
                                        } catch (exception: RuntimeException) {
                                            // A RuntimeException while reading the result is only
                                            // logged, and the loading layer stays visible.
                                            Utils.loge(TAG, "[PLACE - FAVORIS] Une erreur est survenue lors de la récupération de l'adresse : ${exception.message}")
                                        } finally {
                                            // Clears the session token on every success, including
                                            // the geocoder branch, which has not yet received its
                                            // answer at this point.
                                            Utils.setSessionToken(null)
                                            Utils.loge(TAG, "[PLACE - FAVORIS] Fin de la session, sessionToken mis à null")

                                        }
                                    }.addOnFailureListener { exception: Exception ->
                                        if (exception is ApiException) {
                                            // Only an ApiException hides the loader and clears the
                                            // session token; other failure types do neither.
                                            val statusCode = exception.statusCode
                                            Utils.loge(TAG, "[PLACE - FAVORIS] Place not found: ${exception.message} - Status code = $statusCode")

                                            loadingLayout.visibility = View.GONE

                                            Utils.loge(TAG, "[PLACE - FAVORIS] Fin de la session, sessionToken mis à null")
                                            Utils.setSessionToken(null)
                                        }
                                    }






                                } else {
                                    Toast.makeText(fragment.context, "[PLACE - FAVORIS] Non disponible", Toast.LENGTH_SHORT).show()
                                }

                            }
                        }
                    }
                } else {
                    Toast.makeText(fragment.context, "Non disponible", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Notifies a single insertion at the new last index; with 3 rows already present, the new row
     * is inserted at 3.
     */
    fun addItem(place: PlaceModel) {
        mList.add(place)
        notifyItemInserted(mList.size - 1)
    }

    /**
     * Null input, or input that is entirely filtered out, adds nothing. Each kept place gets its
     * isFaved flag from mPlaceIds and is appended separately, sending one insertion notice per
     * row.
     */
    fun addItems(places: ArrayList<PlaceModel>?) {
        val filteredPlaces = PlaceUtils.filterPlaces(places)

        if (filteredPlaces.isEmpty()) return

        for (currPlace in filteredPlaces) {
            currPlace.isFaved = mPlaceIds.contains(currPlace.placeId)

            addItem(currPlace)
        }
    }

    /**
     * Removes all rows through a subList view and notifies the whole range, so 5 rows remove
     * positions 0 to 4; an empty list sends no notice.
     */
    fun clearData() {
        val size = mList.size
        if (size > 0) {
            mList.subList(0, size).clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    /**
     * The heart style is set on every bind from isFaved because holders are reused across rows.
     */
    override fun onBindViewHolder(holder: SearchTrainViewHolder, position: Int) {
        val searchAuto = mList[position]

        holder.binding.desc.text = searchAuto.name
        holder.binding.descMore.text = searchAuto.street

        if (searchAuto.isFaved) {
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
     * Here is the key method to apply the animation
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(fragment.context, R.anim.recycler_view_anim)
            viewToAnimate.startAnimation(animation)
            // Raising the mark keeps rows from animating again when scrolling back. After binding
            // 0 to 7, rebinding 3 does nothing and binding 8 animates.
            lastPosition = position
        }
    }


    /**
     * Clicks on the row body and on the heart layout both go to onClick, which also passes the
     * heart icon so the listener can recolor it.
     */
    class SearchTrainViewHolder(val binding: RowAutocompleteBinding, listener: OnItemClick) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        init {
            // Writes the shared companion listener, so every holder's clicks go through the
            // listener stored last.
            mListener = listener
            // initialize row for click listener attachments
            binding.layoutAutocomplete.setOnClickListener(this)
            binding.favButtonLayout.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // A row being removed or not laid out yet has no position.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            // Passes the clicked view, the heart icon and the row's current adapter position.
            mListener.onClick(v, binding.favButton, bindingAdapterPosition)
        }

        interface OnItemClick {
            // Interface method will be called whenever onclick occur on particular row
            fun onClick(caller: View, icone: View, position: Int)
        }
    }

    /**
     * These members are static, so every adapter instance reads and writes the same row list and
     * listener, and both outlive any one adapter.
     */
    companion object {
        private const val TAG = "SearchTrainAdapter"

        /**
         * Set in the first holder's init; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mListener: SearchTrainViewHolder.OnItemClick

        private val mList: ArrayList<PlaceModel> = ArrayList()
    }
}
