/*
 * Runs one worker thread per instance, which blocks on a command queue. For each pre-authorisation
 * request it polls the booking by hub id, either until the server confirms or rejects it, or until
 * the attempts run out. The outcome is posted to the command screen on the UI thread.
 */
package fr.calnofen.allexi.threads;

import com.androidnetworking.common.ANResponse;
import com.google.gson.Gson;

import fr.calnofen.allexi.command.Command;
import fr.calnofen.allexi.command.CommandType;
import fr.calnofen.allexi.command.ValidCbMessage;
import fr.calnofen.allexi.main.CommandFragment;
import fr.calnofen.allexi.model.Booking;
import fr.calnofen.allexi.network.Network;
import fr.calnofen.allexi.network.URL;
import fr.calnofen.allexi.network.UrlTag;
import fr.calnofen.allexi.utils.Utils;
import fr.calnofen.allexi.utils.Variables;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Vérifie la pré-autorisation CB d'une course payée dans l'app (CtRequestValidCb) : relit la course
 * (BOOKING_CB/hubId) toutes les DELAY_CHECK_VALID_CB ms, jusqu'à DELAY_TIMEOUT_CARD. statusCode 200
 * (avec la course) : la course est suivie (processTrip) ; 090005 : pré-autorisation en attente ;
 * autre code ou délai dépassé : preAuthError. Son thread démarre à la création et s'arrête sur
 * CtShutdown.
 */
public class CheckValidCbManager {
    private static final String TAG = "CheckValidCbManager";

    private final LinkedBlockingQueue<Command> fromThreadCommands = new LinkedBlockingQueue<>();

    public CheckValidCbManager() {
        // The thread starts in the constructor, so creating an instance is enough to start
        // listening.
        new Thread(this::run, TAG).start();
    }

    public LinkedBlockingQueue<Command> getFromThreadCommands() {
        return fromThreadCommands;
    }

    private void run() {
        try {
            Command command;
            // take blocks until a command arrives, and commands of any other type are ignored.
            // Checks run one after another, so a second request waits until the first has
            // finished.
            while ((command = fromThreadCommands.take()).getType() != CommandType.CtShutdown) {
                if (command.getType() == CommandType.CtRequestValidCb) {
                    checkValidCb(((ValidCbMessage) command.getData()).getHubId());
                }
            }
        } catch (InterruptedException e) {
            Utils.INSTANCE.logw(TAG, "Thread interrompu");
        }
    }

    private void checkValidCb(String hubId) throws InterruptedException {
        // The attempt count uses integer division; for instance, 60000 and 2000 would give 30
        // attempts.
        for (int i = 0; i < Variables.DELAY_TIMEOUT_CARD / Variables.DELAY_CHECK_VALID_CB; i++) {
            ANResponse<?> response = Network.Builder.Companion.get(URL.BOOKING_CB.getEndpoint() + "/" + hubId)
                    .addHeaders("Authorization", "Basic " + Network.Companion.getAuthStr())
                    .setTag(UrlTag.PRE_AUTH)
                    .build()
                    .executeForJSONObject();
            // An HTTP failure is not final: it falls through to the sleep and retries.
            if (response.isSuccess()) {
                JSONObject json = (JSONObject) response.getResult();
                String status = json.optString("statusCode");
                // The status is compared as text, and a missing statusCode reads as "", which
                // counts as a rejection.
                if (status.equals("200")) {
                    Booking booking = new Gson().fromJson(json.optJSONObject("booking").toString(), Booking.class);
                    // Returning here skips the preAuthError call at the end.
                    CommandFragment.Companion.runOnUI(() -> CommandFragment.Companion.getInstance().processTrip(booking));
                    return;
                } else if (!status.equals("090005")) {
                    Utils.INSTANCE.loge(TAG, "Pré-autorisation refusée : " + json.optString("statusMessage"));
                    // Leaves the loop without sleeping, straight to preAuthError.
                    break;
                }
            }
            // An interrupt during the sleep propagates to run, which ends the thread.
            Thread.sleep(Variables.DELAY_CHECK_VALID_CB);
        }
        // Reached both after a rejection and after the last attempt.
        CommandFragment.Companion.runOnUI(() -> CommandFragment.Companion.getInstance().preAuthError());
    }
}
