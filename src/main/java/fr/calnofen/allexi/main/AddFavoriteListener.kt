/*
 * Handles the server's reply to an add-favourite request by building a favourite PlaceModel and
 * storing it in the fragment's local database. Gson first maps the whole JSON object, then the
 * address, coordinates and id are set again from specific response keys. The place passed in is
 * only used for its placeId. A failed request shows a snackbar instead.
 */
package fr.calnofen.allexi.main

import android.view.View
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.gson.Gson
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.model.PlaceModel
import org.json.JSONObject

class AddFavoriteListener(
        private val place: PlaceModel,
        private val commandFragment: CommandFragment
) : JSONObjectRequestListener {

    override fun onResponse(response: JSONObject) {
        response.also { data ->
            val favoritePlace: PlaceModel = Gson().fromJson(data.toString(), PlaceModel::class.java)
            // The org.json getters throw JSONException if a key is missing, and nothing here
            // catches it.
            favoritePlace.id = response.getInt("id")

            // placeId is the one value that comes from the place the user picked rather than from
            // the server.
            favoritePlace.placeId = place.placeId
            favoritePlace.givenName = response.getString("name")
            favoritePlace.number = response.getString("number")
            favoritePlace.street = response.getString("street")
            favoritePlace.city = response.getString("city")
            favoritePlace.zipCode = response.getString("zipcode")
            favoritePlace.latitude = response.getDouble("latitude")
            favoritePlace.longitude = response.getDouble("longitude")
            // The server's "name" goes into givenName, so name is cleared.
            favoritePlace.name = null
            favoritePlace.faved = true

            // If the fragment's database is null, nothing is stored and no error is shown.
            commandFragment.mDatabase?.addPlace(favoritePlace)
        }
    }

    override fun onError(anError: ANError) {
        (commandFragment.activity ?: return).also {activity ->
            val view = activity.findViewById<View>(android.R.id.content)
            SnackBar(view).show(
                    "Une erreur est survenue lors de l'ajout du favoris",
                    BaseTransientBottomBar.LENGTH_SHORT
            )
        }
    }
}
