/*
 * Applies radar responses to the command screen. HTTP 200 means the area is covered, and 206 means
 * it is not. The lastCoverageState flag on the fragment remembers the previous answer, so the
 * command panel is only enabled again when coverage returns. A null body clears the taxi markers,
 * and a JSON array redraws them. When inCommand is true, a 200 is ignored and a 206 removes the
 * taxi and returns to the idle phase.
 */
package fr.calnofen.allexi.main

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.utils.Utils
import okhttp3.Response
import org.json.JSONArray

class RadarResponseListener(private val inCommand: Boolean, private val commandFragment: CommandFragment) : OkHttpResponseAndJSONArrayRequestListener {

    override fun onResponse(okHttpResponse: Response, response: JSONArray?) {

        // Codes other than 200 and 206 are ignored without logging.
        when(okHttpResponse.code) {

            200 -> {

                // During a command, a covered reply changes nothing on screen.
                if(inCommand) return

                // Example: after a 206 sets the flag to false, the next 200 enables the panel
                // once. Further 200s skip this block.
                if(!commandFragment.lastCoverageState) {
                    commandFragment.lastCoverageState = true
                    commandFragment.enableCommandPanel()
                }

                try {
                    // A null body means the area is covered but no taxis are present, so old
                    // markers are removed.
                    if(response == null) {
                        Utils.logw("CommandFragment", commandFragment.getString(R.string.covered_no_taxi))
                        commandFragment.clearTaxisRadar()
                    } else {
                        Utils.logw("CommandFragment", commandFragment.getString(R.string.area_covered))
                        commandFragment.putRadarMarkers(response)
                    }
                } catch (e: Exception) {
                    Utils.loge("CommandFragment", "Erreur RADAR code 200 : ${e.message}")
                }
            }

            206 -> {

                // Losing coverage during a command drops the assigned taxi and returns to idle.
                if (inCommand) {
                    commandFragment.removeTaxiAndBackToIdlePhase()
                } else {
                    // The panel is disabled on every 206, and the flag is reset so the next 200
                    // enables it again.
                    commandFragment.lastCoverageState = false
                    commandFragment.disableCommandPanel()

                    try {
                        if(response == null) {
                            Utils.logw("CommandFragment", commandFragment.getString(R.string.error_no_coverage_no_taxi))
                            commandFragment.clearTaxisRadar()
                        } else {
                            Utils.logw("CommandFragment", commandFragment.getString(R.string.error_no_coverage))
                            Utils.logi("CommandFragment", "RADAR : $response")
                            commandFragment.putRadarMarkers(response)
                        }
                    } catch (e: Exception) {
                        Utils.loge("CommandFragment", "Erreur RADAR code 206 : ${e.message}")
                    }
                }
            }

        }

    }

    override fun onError(anError: ANError) {
        Utils.loge("CommandFragment", "ERREUR RADAR : Impossible de récupérer les taxis")
    }

}
