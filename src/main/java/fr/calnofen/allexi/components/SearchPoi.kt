package fr.calnofen.allexi.components

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import fr.calnofen.allexi.main.dialog.PoiDialog
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.network.PoiRequest
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import org.json.JSONArray

/**
 * Points d'intérêt autour du départ choisi. Quand l'adresse n'a pas de numéro de rue et que des
 * points d'intérêt l'entourent (PoiRequest), PoiDialog propose un départ plus précis, rendu par
 * onFinish(lieu, null) ; sans choix, onFinish(null, null).
 */
object SearchPoi {
    private const val TAG = "SearchPoi"
    private const val DIALOG_TAG = "poiDialog"

    fun search(place: PlaceModel?, morePrecision: MorePrecisionDialog.MorePrecisionInterface) {
        if (place == null || place.isPOI || !place.number.isNullOrBlank()) return
        PoiRequest.getPoi(place, object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {
                val fragmentManager = Variables.BASE_ACTIVITY?.supportFragmentManager ?: return
                // Une seule fenêtre à la fois, et jamais après la sauvegarde de l'état de l'écran
                if (response.length() == 0 || fragmentManager.isStateSaved
                    || fragmentManager.findFragmentByTag(DIALOG_TAG) != null) return
                PoiDialog(place, morePrecision).show(fragmentManager, DIALOG_TAG)
            }

            override fun onError(anError: ANError) {
                Utils.logw(TAG, "Points d'intérêt indisponibles : ${anError.errorDetail}")
            }
        })
    }
}
