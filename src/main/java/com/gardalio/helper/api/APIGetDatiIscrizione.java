/*
 * Asks the datiIscrizione path for the logged-in user's data, with the credentials added by
 * postWithLogin, and flattens the JSON object in the answer into a string map for the callback.
 */
package com.gardalio.helper.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Fetches the logged-in user's registration data: nome, cognome, sesso, datanascita (yyyyMMdd),
 * citta, cap, provincia and nazione.
 */
public class APIGetDatiIscrizione {

    public interface APIGetDatiIscrizioneCallback {
        void onAPIGetDatiIscrizioneOk(HashMap<String, String> data);

        void onAPIGetDatiIscrizioneError(String errMsg);
    }

    private final Context context;
    private final APIGetDatiIscrizioneCallback callback;

    public APIGetDatiIscrizione(Context context, APIGetDatiIscrizioneCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void getFullData() {
        APIRequest.postWithLogin(context, "datiIscrizione", new HashMap<>(), (ok, body) -> {
            // A body that is not a JSON object goes to the error callback with the parser's
            // message, just as a failed request does.
            try {
                if (ok) {
                    callback.onAPIGetDatiIscrizioneOk(APIRequest.toMap(new JSONObject(body)));
                    return;
                }
            } catch (JSONException e) {
                // Falls through to the error callback with the parse message in place of the body.
                body = e.getMessage();
            }
            callback.onAPIGetDatiIscrizioneError(body);
        });
    }
}
