/*
 * Asks storicoOrdini for the logged-in user's orders and expects a JSON array of objects, each
 * flattened into a string map in array order. A non-array answer, or any element that is not an
 * object, sends the parse message to the error callback and no list at all.
 */
package com.gardalio.helper.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches the logged-in user's orders, each with data, descrizione and importo.
 */
public class APIGetStoricoOrdini {

    public interface APIGetStoricoOrdiniCallback {
        void onAPIGetStoricoOrdiniOk(ArrayList<HashMap<String, String>> ordini);

        void onAPIGetStoricoOrdiniError(String errMsg);
    }

    private final Context context;
    private final APIGetStoricoOrdiniCallback callback;

    public APIGetStoricoOrdini(Context context, APIGetStoricoOrdiniCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void getOrdini() {
        APIRequest.postWithLogin(context, "storicoOrdini", new HashMap<>(), (ok, body) -> {
            try {
                if (ok) {
                    // An empty array reaches the ok callback as an empty list, not as an error.
                    JSONArray array = new JSONArray(body);
                    ArrayList<HashMap<String, String>> ordini = new ArrayList<>();
                    // getJSONObject throws on an element that is not an object, which abandons the
                    // whole list.
                    for (int i = 0; i < array.length(); i++)
                        ordini.add(APIRequest.toMap(array.getJSONObject(i)));
                    callback.onAPIGetStoricoOrdiniOk(ordini);
                    return;
                }
            } catch (JSONException e) {
                body = e.getMessage();
            }
            callback.onAPIGetStoricoOrdiniError(body);
        });
    }
}
