/*
 * Posts the caller's field map, plus the saved credentials, to salvaDatiIscrizione and reports the
 * raw body on success, or the error text, through the callback on the UI thread.
 */
package com.gardalio.helper.api;

import android.content.Context;

import java.util.HashMap;

/**
 * Saves the logged-in user's registration data, with the same fields that APIGetDatiIscrizione
 * fetches.
 */
public class APISetDatiIscrizione {

    public interface APISetDatiIscrizioneCallback {
        void onAPISetDatiIscrizioneOk(String result);

        void onAPISetDatiIscrizioneError(String errMsg);
    }

    private final Context context;
    private final APISetDatiIscrizioneCallback callback;

    public APISetDatiIscrizione(Context context, APISetDatiIscrizioneCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setDatiIscrizione(HashMap<String, String> data) {
        // postWithLogin copies data before it adds the credentials, so the caller's map is left as
        // it was passed.
        APIRequest.postWithLogin(context, "salvaDatiIscrizione", data, (ok, body) -> {
            if (ok)
                callback.onAPISetDatiIscrizioneOk(body);
            else
                callback.onAPISetDatiIscrizioneError(body);
        });
    }
}
