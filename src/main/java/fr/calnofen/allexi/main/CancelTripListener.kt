/*
 * Handles the reply to a trip-cancel request by reading a statusCode field from the JSON body and
 * acting on it. It does not use the HTTP status. Only 200 cancels the trip in the fragment. Every
 * other code logs the server's statusMessage and shows an error toast, and 401 also logs the user
 * out.
 */
package fr.calnofen.allexi.main

import android.widget.Toast
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import org.json.JSONException
import org.json.JSONObject

class CancelTripListener(private val commandFragment: CommandFragment) : JSONObjectRequestListener {

    override fun onResponse(response: JSONObject) {

        try {

            // The status is read from the body, so a transport-level success can still carry 400,
            // 401 or 403 here.
            when (response.getInt("statusCode")) {

                200 -> {
                    Utils.logi("CommandFragment", "La course a été annulée")
                    Toast.makeText(commandFragment.activity, commandFragment.getString(R.string.trip_successfuly_deleted), Toast.LENGTH_SHORT).show()
                    // The success toast is shown before the fragment's own cancel logic runs.
                    commandFragment.cancelTrip()
                }

                400 -> {
                    Utils.loge("CommandFragment", "ERREUR : " + response.getString("statusMessage"))
                    commandFragment.showErrorToast(commandFragment.getString(R.string.error_cancel_trip))
                }

                401 -> {
                    Utils.loge("CommandFragment", "ERREUR : " + response.getString("statusMessage"))
                    commandFragment.showErrorToast(commandFragment.getString(R.string.error_cancel_trip_auth))
                    // An authentication refusal ends the session through the shared base activity,
                    // not through the fragment.
                    Variables.BASE_ACTIVITY.logout()
                }

                403 -> {
                    Utils.loge("CommandFragment", "ERREUR : " + response.getString("statusMessage"))
                    commandFragment.showErrorToast(commandFragment.getString(R.string.error_cancel_trip_right))
                }

                else -> {
                    Utils.loge("CommandFragment", "ERREUR : " + response.getString("statusMessage"))
                    commandFragment.showErrorToast(commandFragment.getString(R.string.error_cancel_trip))
                }
            }

        } catch (e: JSONException) {
            Utils.loge("CommandFragment", "Erreur : " + e.message)
            commandFragment.showErrorToast(commandFragment.getString(R.string.error_connectivity))
        }

    }

    /**
     * Network failures get the same connectivity message as malformed replies.
     */
    override fun onError(anError: ANError) {
        commandFragment.showErrorToast(commandFragment.getString(R.string.error_connectivity))
    }

}
