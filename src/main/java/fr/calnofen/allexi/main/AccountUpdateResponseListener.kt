package fr.calnofen.allexi.main

import android.view.View
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.gson.Gson
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.AkoscbUser
import fr.calnofen.allexi.network.AkosCbRequest
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.snack
import okhttp3.Response
import java.util.Calendar

/**
 * Answer of the account update (AKOSCB_USER/{id}/AKOSCB_UPDATE): the server answers the updated
 * card-payment user, which is kept (Variables.AKOSCB.USER and "akoscb_user") for the card screens
 * and the next opening of this one.
 */
class AccountUpdateResponseListener(
    private val activity: AccountActivity,
    private val birthDate: Calendar,
    private val rootLayout: View?
) : OkHttpResponseListener {

    override fun onResponse(response: Response) {
        done()
        val body = response.body?.string()
        if (response.code == 200 && body != null) {
            Utils.logd(TAG, "Compte mis à jour, né le ${Utils.calendarToRealStrDate(birthDate)}")
            AkosCbRequest.saveAkoscbUser(Gson().fromJson(body, AkoscbUser::class.java))
            rootLayout?.snack(activity.getString(R.string.account_updated))
        } else {
            Utils.loge(TAG, "Mise à jour du compte refusée : ${response.code} $body")
            rootLayout?.snack(activity.getString(R.string.update_account_error))
        }
    }

    override fun onError(anError: ANError) {
        done()
        Utils.loge(TAG, "Mise à jour du compte : ${anError.errorDetail}")
        rootLayout?.snack(activity.getString(R.string.update_account_error))
    }

    private fun done() {
        activity.binding.buttonAction.isEnabled = true
        activity.binding.progressAkoscbuser.visibility = View.INVISIBLE
    }

    companion object {
        private const val TAG = "AccountUpdateListener"
    }
}
