/*
 * Sends the given credentials to the disabilitaLogin path and passes the response body, on the UI
 * thread, to one of the two callback methods.
 */
package com.gardalio.helper.api;

import android.content.Context;

import java.util.HashMap;

/**
 * Disables the account with the given credentials on the server.
 */
public class APIDisableLogin {

    public interface APIDisableLoginCallback {
        void onAPIDisableLoginOk(String result);

        void onAPIDisableLoginError(String errMsg);
    }

    private final APIDisableLoginCallback callback;

    /**
     * The context is not kept, because the credentials are passed in rather than read from the
     * state manager.
     */
    public APIDisableLogin(Context context, APIDisableLoginCallback callback) {
        this.callback = callback;
    }

    public void disableLogin(String username, String password) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("email", username);
        fields.put("password", password);
        // On failure the body holds the server's error body or, when the request itself failed,
        // the exception's text.
        APIRequest.post("disabilitaLogin", fields, (ok, body) -> {
            if (ok)
                callback.onAPIDisableLoginOk(body);
            else
                callback.onAPIDisableLoginError(body);
        });
    }
}
