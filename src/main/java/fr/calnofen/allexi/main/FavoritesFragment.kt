package fr.calnofen.allexi.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.adapter.FavoritesAdapter
import fr.calnofen.allexi.database.SqlDatabase
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.Utils
import okhttp3.Response
import org.json.JSONArray

/**
 * Écran des favoris du menu. La liste vient de la base locale ; quand elle est vide, les favoris
 * du compte sont demandés au serveur (FAVORITES) et enregistrés dans la base par l'adapter.
 */
class FavoritesFragment : Fragment() {

    /** Message "aucun favori", masqué par l'adapter dès qu'une ligne est chargée */
    var noFavs: View? = null
    private var mAdapter: FavoritesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_favorites, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        noFavs = view.findViewById(R.id.nothing_layout)
        mAdapter = FavoritesAdapter(this, R.layout.row_favorite)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = mAdapter
        mAdapter?.reset()
    }

    /** Appelé par BaseActivity à chaque retour sur cet écran : la liste est relue */
    fun canShowLayout(view: View?) {
        if (view != null) mAdapter?.reset()
    }

    fun getFavorites() {
        Network.request(
            Network.Builder.get(URL.FAVORITES).setTag(UrlTag.FAVORITES)
                .addHeaders("Authorization", "Basic ${Network.authStr}"))
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray) {
                    try {
                        for (i in 0 until response.length()) {
                            val favorite = CommandFragment.favorite(response.getJSONObject(i))
                            favorite.isFaved = true
                            mAdapter?.addItem(favorite, true)
                        }
                    } catch (e: Exception) {
                        Utils.loge(TAG, "Impossible de lire les favoris : ${e.message}")
                    }
                    noFavs?.visibility = if (response.length() == 0) View.VISIBLE else View.GONE
                }

                override fun onError(anError: ANError) {
                    Utils.loge(TAG, "Impossible de récupérer les favoris : ${anError.errorDetail}")
                    noFavs?.visibility = View.VISIBLE
                }
            })
    }

    /** Supprime le favori sur le serveur (réponse 204), puis de la base et de la liste */
    fun removeFavorite(place: PlaceModel, position: Int) {
        val builder = Network.Builder.delete(URL.FAVORITES.endpoint + "/" + place.id)
            .setTag(UrlTag.FAVORITES)
            .addHeaders("Authorization", "Basic ${Network.authStr}")
        Network.requestDelete(builder as ANRequest.DeleteRequestBuilder).getAsOkHttpResponse(object : OkHttpResponseListener {
            override fun onResponse(response: Response) {
                val context = context ?: return
                if (response.code == 204) {
                    SqlDatabase.getInstance(context).deletePlace(place.id)
                    mAdapter?.removeItem(position)
                    if (mAdapter?.itemCount == 0) noFavs?.visibility = View.VISIBLE
                    Toast.makeText(context, getString(R.string.fav_deleted), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, getString(R.string.favorite_deletion_error), Toast.LENGTH_LONG).show()
                }
            }

            override fun onError(anError: ANError) {
                context?.let { Toast.makeText(it, getString(R.string.error_connectivity), Toast.LENGTH_LONG).show() }
            }
        })
    }

    companion object {
        private const val TAG = "FavoritesFragment"

        fun newInstance(): FavoritesFragment = FavoritesFragment()
    }
}
