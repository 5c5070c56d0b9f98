/*
 * A Volley JSON-array request that attaches an app-id header and an auth header to every request
 * it sends.
 */
package ru.galbeto.messages.app;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class JsonArrayRequest extends com.android.volley.toolbox.JsonArrayRequest {
    private Map<String, String> mParams;

    public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        // A new map is built on each call, so every request gets the same two fixed values.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-appId", "0.1");
        headers.put("X-auth", "<AUTH_USER>:<AUTH_PASSWORD>");
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        return mParams;
    }

}
