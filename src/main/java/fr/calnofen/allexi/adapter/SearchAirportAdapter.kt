/*
 * Lists place search results, each with a heart button, and lets the user either pick a place for
 * the search bar or save it as a named favorite. Rows arrive through addItems, which marks places
 * already stored in the database snapshot taken at construction. A heart tap opens a naming
 * dialog, then fetches the place from the Places client. The address comes from the response's
 * address components or, when those are null, from the geocoder, whose result returns through
 * SearchAirportAddressResultReceiver. Both paths end in processAddFavorite, which fills the tapped
 * heart and hands the place to the fragment.
 */
package fr.calnofen.allexi.adapter

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.net.FetchPlaceResponse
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
import fr.calnofen.allexi.main.search.SearchAirportFragment
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables

class SearchAirportAdapter(private val fragment: CommandFragment, private val caller: SearchAirportFragment)
    : RecyclerView.Adapter<SearchAirportAdapter.SearchAirportViewHolder>() {
    private val mPlacesClient: PlacesClient = BaseActivity.placesClient
    /**
     * Read once when the adapter is created, so favorites saved later are not seen here; it only
     * seeds isFaved for rows added through addItems.
     */
    private val mPlaceIds: List<String> = SqlDatabase.getInstance(fragment.context).placeIds
    /**
     * Highest position animated so far; starting at -1 lets the first bind, at position 0,
     * animate.
     */
    private var lastPosition = -1
    /**
     * The heart button of the row tapped last; processAddFavorite casts it to ImageButton, so it
     * has to be set before the favorite flow can finish.
     */
    private var currCaller: View? = null
    private var addDialog: AlertDialog? = null
    private val searchAirportAddressResultReceiver: SearchAirportAddressResultReceiver

    init {
        caller.requestAirport(false)
        // A main-looper handler makes geocoder results arrive on the UI thread, where
        // processAddFavorite touches views.
        searchAirportAddressResultReceiver = SearchAirportAddressResultReceiver(Handler(Looper.getMainLooper()))
    }

    /**
     * Final step of both address paths: it closes the naming dialog, shows the heart in currCaller
     * filled and accent-coloured, and passes the completed model to the fragment.
     */
    private fun processAddFavorite(placeModel: PlaceModel) {
        addDialog?.dismiss()
        (currCaller as ImageButton).setImageResource(R.drawable.ic_favorite_24dp)
        (currCaller as ImageButton).setColorFilter(ContextCompat.getColor(fragment.requireContext(), R.color.colorAccent))
        // The listed place (the geocoder hands back the same object) keeps its heart when rebound.
        placeModel.isFaved = true
        fragment.addFavoriteWith(placeModel)
    }

    class SearchAirportViewHolder(val binding: RowAutocompleteBinding, listener: OnItemClick) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        interface OnItemClick {
            fun onClick(caller: View, icone: View, position: Int)
        }

        init {
            // mListener lives in the companion, so each new holder replaces it and clicks from any
            // row go to the callback of the holder created most recently.
            mListener = listener
            binding.layoutAutocomplete.setOnClickListener(this)
            binding.favButtonLayout.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // A row being removed or not laid out yet has no position.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            // The row body and the heart area both route here; v tells them apart, and the heart
            // view is passed along so the callback can recolour it later.
            mListener.onClick(v, binding.favButton, bindingAdapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchAirportViewHolder {
        val binding: RowAutocompleteBinding = RowAutocompleteBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return SearchAirportViewHolder(binding, object: SearchAirportViewHolder.OnItemClick {
            override fun onClick(caller: View, icone: View, position: Int) {
                // A row without a place id can be neither searched nor saved, so it only shows a
                // toast.
                if(mList[position].placeId != null) {
                    if(caller.id == R.id.layout_autocomplete) {
                        Utils.logd(TAG, "Place clicked = ${mList[position]}")
                        fragment.setSearchBarFromPlaceId(mList[position].placeId, CommandFragment.IS_SEARCHING_FROM)
                        fragment.setSearchAddress(false, false)
                    } else {
                        // Kept so that processAddFavorite, which may run after an asynchronous
                        // fetch or geocoding, knows which button to fill.
                        currCaller = icone
                        val placeModel = mList[position]
                        if(placeModel.isFaved) {
                            Toast.makeText(fragment.context, fragment.context?.getString(R.string.favorite_already_exit), Toast.LENGTH_SHORT).show()
                        } else {
                            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(fragment.requireContext(), R.style.AlertDialogMaterialTheme))
                            val inflater = Variables.BASE_ACTIVITY.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            val dialogView = inflater.inflate(R.layout.dialog_favorite_name, null)
                            builder.setView(dialogView)
                            addDialog = builder.create()
                            addDialog?.show()
                            val alertName = dialogView.findViewById<TextInputEditText>(R.id.favorite_name)
                            val cancel = dialogView.findViewById<Button>(R.id.button_cancel)
                            val action = dialogView.findViewById<Button>(R.id.button_action)
                            val loadingLayout = dialogView.findViewById<FrameLayout>(R.id.loading_layout)

                            // Asks the dialog window to keep the soft keyboard visible whenever
                            // the name field gains focus.
                            alertName.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                                if (hasFocus) {
                                    addDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                                }
                            }
                            alertName.setText(placeModel.name)
                            // The field is prefilled with the place name and fully selected, so
                            // typing replaces the whole name in one go.
                            alertName.selectAll()

                            cancel.setOnClickListener {
                                addDialog?.dismiss()
                            }

                            action.setOnClickListener {
                                val placeId: String? = placeModel.placeId
                                if (placeId.isNullOrBlank()) {
                                    Toast.makeText(
                                        fragment.context,
                                        "[PLACE - FAVORIS] Non disponible",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    loadingLayout.visibility = View.VISIBLE
                                    // The typed name is stored before the fetch so that it travels
                                    // with the model down either address path.
                                    placeModel.givenName = "${alertName.text}"
                                    Utils.logd(
                                        TAG, "[PLACE - FAVORIS] Set favorite from placeModel = $placeModel"
                                    )
                                    mPlacesClient.fetchPlace(PlaceUtils.getFetchPlaceRequest(
                                        placeId
                                    )
                                    ).addOnSuccessListener { response: FetchPlaceResponse ->
                                        try {
                                            val place = response.place
                                            Utils.logi(TAG, "[PLACE - FAVORIS] fetchPlace result : $place")
                                            // A place without coordinates is saved at 0.0, 0.0
                                            // rather than failing.
                                            placeModel.latitude = place.latLng?.latitude ?: 0.0
                                            placeModel.longitude = place.latLng?.longitude ?: 0.0
                                            // let returns the non-null Unit of processAddFavorite,
                                            // so the elvis branch runs only when addressComponents
                                            // itself is null.
                                            place.addressComponents?.let { addressComponents ->
                                                val mAddressComponents = PlaceUtils.getAddressComponents(addressComponents.asList())
                                                placeModel.street = mAddressComponents.street.value
                                                placeModel.number = mAddressComponents.streetNumber
                                                placeModel.city = mAddressComponents.city.value
                                                placeModel.zipCode = mAddressComponents.postalCode
                                                placeModel.countryName = mAddressComponents.country
                                                Utils.logd(TAG, "[PLACE - FAVORIS] currPlaceModel = $placeModel")
                                                processAddFavorite(placeModel)
                                            // Without address components, resolve the address through the geocoder
                                            } ?: GeocoderBridge.INSTANCE.getFromLocation(fragment.requireContext(), searchAirportAddressResultReceiver, placeModel)
                                        } catch (e: RuntimeException) {
                                            // A runtime error while reading the response is only
                                            // logged, and no favorite is saved on this path.
                                            Utils.loge(TAG, "[PLACE - FAVORIS] Une erreur est survenue lors de la récupération de l'adresse : ${e.message}")
                                        } finally {
                                            // Runs after success and after caught errors alike, so
                                            // the session token is cleared once the fetch result
                                            // is handled, before any geocoder reply.
                                            Utils.setSessionToken(null)
                                            Utils.loge(TAG, "[PLACE - FAVORIS] Fin de la session, sessionToken mis à null")
                                        }
                                    }.addOnFailureListener { exception: Exception ->
                                        if (exception is ApiException) {
                                            // The overlay is hidden and the token cleared inside
                                            // the ApiException check, so only that failure type
                                            // resets them.
                                            val statusCode = exception.statusCode
                                            Utils.loge(
                                                TAG,
                                                "[PLACE - FAVORIS] Place not found: " + exception.message + " - Status code = " + statusCode
                                            )
                                            loadingLayout.visibility = View.GONE
                                            Utils.loge(TAG, "[PLACE - FAVORIS] Fin de la session, sessionToken mis à null")
                                            Utils.setSessionToken(null)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(fragment.context , "Non disponible", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun getItemCount(): Int = mList.size

    fun addItem(place: PlaceModel) {
        mList.add(place)
        notifyItemInserted(mList.size - 1)
    }

    fun addItems(places: ArrayList<PlaceModel>) {
        // filterPlaces decides which results are kept. Each kept place is flagged from the
        // database snapshot and inserted on its own, so three places added to an empty list notify
        // positions 0, 1 and 2 in turn.
        for(place in PlaceUtils.filterPlaces(places)) {
            place.isFaved = mPlaceIds.contains(place.placeId)
            addItem(place)
        }
    }

    fun clearData() {
        // The size is taken before clearing so that the removal notice covers the old rows: 4 rows
        // give a range starting at 0 with length 4. An empty list sends no notice.
        val size = mList.size
        if(size > 0) {
            mList.subList(0, size).clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    override fun onBindViewHolder(holder: SearchAirportViewHolder, position: Int) {
        val placeModel = mList[position]
        holder.binding.desc.text = placeModel.name
        holder.binding.descMore.text = placeModel.street
        // Both branches set the icon and the tint because holders are recycled and would otherwise
        // keep the previous row's heart.
        if(placeModel.isFaved) {
            holder.binding.favButton.setImageResource(R.drawable.ic_favorite_24dp)
            holder.binding.favButton.setColorFilter(ContextCompat.getColor(fragment.requireContext(), R.color.colorAccent))
        } else {
            holder.binding.favButton.setImageResource(R.drawable.ic_favorite_outline_24dp)
            holder.binding.favButton.setColorFilter(ContextCompat.getColor(fragment.requireContext(), R.color.grey))
        }

        setAnimation(
            viewToAnimate = holder.binding.layoutAutocomplete,
            position = position
        )
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // Only rows beyond the furthest one shown so far animate, so scrolling back up does not
        // replay the animation. clearData does not reset lastPosition, so after a clear, rows up
        // to the old maximum appear without animation.
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(fragment.context, R.anim.recycler_view_anim)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    inner class SearchAirportAddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        @Suppress("DEPRECATION")
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // Results with any other code are ignored, leaving the dialog open as it was.
            if (resultCode == GeocodingConstants.SUCCESS_RESULT) {
                // API 33 and later use the typed getParcelable. Older versions use the deprecated
                // untyped call with a safe cast, which the suppression above covers.
                val placeModel: PlaceModel? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA", PlaceModel::class.java)
                else resultData.getParcelable("fr.enozis.eappli.ADDRESS_DATA_EXTRA") as? PlaceModel

                placeModel?.let {
                    Utils.logd(TAG, "[GEOCODER] SearchAirportAddressResultReceiver - onReceiveResult [SUCCESS] : placeModel = $it")
                    processAddFavorite(it)
                }
            }
        }
    }

    companion object {
        private const val TAG = "SearchAirportAdapter"
        /**
         * As a lateinit, reading it before any holder exists throws; the first onCreateViewHolder
         * call sets it.
         */
        lateinit var mListener: SearchAirportViewHolder.OnItemClick
        /**
         * Because it is held in the companion, this list is shared by every instance of the
         * adapter and outlives any single one.
         */
        private val mList = ArrayList<PlaceModel>()
    }
}
