/*
 * Reacts to a change-default-card request by refreshing the stored payment user. It can also tell
 * the user the result. On HTTP 200 it starts a second request that fetches the user and saves it.
 * That request then broadcasts a card-update intent inside the app's package and selects in-app
 * card payment on the fragment. The snackbar for success, failure or network error appears only
 * when showToast is true. It reaches the UI through the static CommandFragment.instance and
 * Variables.BASE_ACTIVITY, not through a reference it holds.
 */
package fr.calnofen.allexi.main

import android.content.Intent
import android.view.View
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import okhttp3.Response
import org.json.JSONObject

class ChangeDefaultCardListener(private val showToast: Boolean) : OkHttpResponseListener {

    override fun onResponse(response: Response) {
        // Only 200 counts as success; any other HTTP code takes the failure branch.
        if(response.code == 200) {

            // requireActivity throws if the shared fragment instance is not attached at that
            // moment.
            AkosCbRequest.getAkoscbUser(CommandFragment.instance.requireActivity(), object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    try {
                        val akoscbUser = Gson().fromJson(response.toString(), AkoscbUser::class.java)
                        // A null parse result throws here. The catch below then logs it, so
                        // nothing is broadcast and payment is not switched.
                        AkosCbRequest.saveAkoscbUser(akoscbUser!!)

                        val i = Intent()
                        // Setting the package keeps the broadcast inside this app.
                        i.setPackage(CommandFragment.instance.requireContext().packageName)
                        i.action = "com.welremex.tessa.taxi_toulouse.cards"
                        CommandFragment.instance.activity?.sendBroadcast(i)

                        // This runs only after the refreshed user is saved, so payment selection
                        // sees the new default card.
                        CommandFragment.instance.selectPaiementCbInApp(true, false)
                    } catch (e: Exception) {
                        Utils.loge("CommandFragment", "Erreur Utilisateur AKOSCB : ${e.message}")
                    }
                }

                override fun onError(anError: ANError) {
                    Utils.loge("CommandFragment", "ERREUR Utilisateur AKOSCB : Impossible de récupérer les informations de l'utilisateur Akoscb")
                }

            })

            // The success snackbar appears as soon as the change succeeds. It does not wait for
            // the follow-up user fetch, which may still fail.
            if (showToast) {
                val view = Variables.BASE_ACTIVITY.findViewById<View>(android.R.id.content)
                SnackBar(view).show(
                        "Votre carte par défaut a correctement été modifiée",
                        BaseTransientBottomBar.LENGTH_SHORT
                )
            }
        } else {
            if (showToast) {
                val view = Variables.BASE_ACTIVITY.findViewById<View>(android.R.id.content)
                SnackBar(view).show(
                        "Une erreur est survenue lors de la modification de la carte par défaut",
                        BaseTransientBottomBar.LENGTH_SHORT
                )
            }
        }
    }

    /**
     * When showToast is false, a network failure is silent.
     */
    override fun onError(anError: ANError) {
        if (showToast) {
            val view = Variables.BASE_ACTIVITY.findViewById<View>(android.R.id.content)
            SnackBar(view).show(
                    Variables.BASE_ACTIVITY.getString(R.string.error_connectivity),
                    BaseTransientBottomBar.LENGTH_SHORT
            )
        }
    }

}
