/*
 * Only answers that reach deliverResponse, meaning parsed successes, are scanned. A stop code must
 * therefore be in the JSON body, because Volley sends HTTP error statuses to the error listener
 * instead.
 */
package ru.galbeto.messages.network;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;

/**
 * A JSON request to the site's server. When the answer carries one of the stop codes, the whole
 * app hears of it: after the request's own listener has run, "intent_global_stop" is sent with the
 * code, and MainActivity shows the matching stop screen.
 */
public class AuthorizedJsonObjectRequest extends JsonObjectRequest {
    /**
     * Boxed Integer constants, compared with equals below, because == on Integers above 127 would
     * compare distinct objects.
     */
    public static final Integer CODE_AUTH_FAILED = 401;
    public static final Integer CODE_EMAIL_NOT_CONFIRMED = 403;
    public static final Integer CODE_UNSUPPORTED_VERSION = 426;
    public static final Integer CODE_SERVER_OVERLOADED = 503;

    public AuthorizedJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                       Response.Listener<JSONObject> listener,
                                       Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Super comes first, so the request's own listener has handled the answer before any stop
        // broadcast goes out.
        super.deliverResponse(response);

        if (response == null || !response.has("code")) {
            return;
        }
        // has() ensures the key exists. optInt gives 0 for a non-numeric value, and 0 matches no
        // code. For example, {"code":401} broadcasts with extra code 401, while {"code":0} sends
        // nothing.
        Integer code = response.optInt("code");
        if (code.equals(CODE_AUTH_FAILED) || code.equals(CODE_EMAIL_NOT_CONFIRMED)
                || code.equals(CODE_UNSUPPORTED_VERSION) || code.equals(CODE_SERVER_OVERLOADED)) {
            Intent intent = new Intent("intent_global_stop");
            intent.putExtra("code", code.intValue());
            LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(intent);
        }
    }
}
