/*
 * Each post starts its own thread. It builds a URL-encoded form from the fields, posts it to
 * Constants.SERVER plus the path, reads the whole response, and hands the result to a Handler on
 * the main looper so callbacks can touch views. Constants.SERVER is read when the thread runs, not
 * when post is called. postWithLogin adds the saved credentials and then calls post, and toMap
 * flattens the JSON answers that callers parse.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Posts form fields to a path of the server off the UI thread and hands the answer back on the UI
 * thread: ok with the body on HTTP 200, else the server's message or the connection's error.
 */
class APIRequest {

    interface Callback {
        void onResult(boolean ok, String body);
    }

    // Adds the logged-in user's credentials to the fields.
    static void postWithLogin(Context context, String path, Map<String, String> fields, Callback callback) {
        // The cast assumes the application context is a DataManager.
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
        // The copy leaves the caller's map unchanged; the saved credentials overwrite any email or
        // password key the caller put in.
        HashMap<String, String> all = new HashMap<>(fields);
        all.put("email", stateManager.getUsername());
        all.put("password", stateManager.getPassword());
        post(path, all, callback);
    }

    static void post(final String path, final Map<String, String> fields, final Callback callback) {
        // The Handler is created on the calling thread but bound to the main looper, so results
        // land on the UI thread whichever thread calls post.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            String body;
            try {
                StringBuilder form = new StringBuilder();
                // Values are URL-encoded as UTF-8 and null becomes empty; for example name=a b
                // with city=null gives name=a+b&city= in the map's iteration order.
                for (Map.Entry<String, String> field : fields.entrySet())
                    form.append(form.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                            .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) new URL(Constants.SERVER + path).openConnection();
                // With output enabled, the connection sends the form as the body of a POST.
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
                // Only status 200 counts as success; any other status, other 2xx codes included,
                // takes the error path with the body the server sent.
                ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                // getErrorStream can return null when there is no error body, and the loop below
                // then reads it as empty.
                InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream; the loop stops on that and also on 0.
                for (int n; in != null && (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                body = out.toString("UTF-8");
            } catch (IOException e) {
                // Reset because the exception can come after ok was set, for example while the
                // body is being read.
                ok = false;
                body = e.toString();
            }
            // Copied into final locals because the posted lambda can only capture effectively
            // final variables.
            final boolean success = ok;
            final String result = body;
            ui.post(() -> callback.onResult(success, result));
        }).start();
    }

    static HashMap<String, String> toMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value is stored in its string form, so a number such as 25121 arrives as the
            // text 25121.
            map.put(key, json.optString(key));
        }
        return map;
    }
}
