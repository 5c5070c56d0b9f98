/*
 * Calls deliverResponse on an AuthorizedJsonObjectRequest directly, so no network is used. It logs
 * both the listener's calls and the local "intent_global_stop" broadcasts into one list, so their
 * relative order can be asserted. It also checks that GlideHeaderLoader puts the password header
 * only on URLs of the app's own picture server.
 */
package ru.galbeto.messages.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.galbeto.messages.BuildConfig;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthorizedJsonObjectRequestTest {

    /** What happened, in order: the listener's answers and the stop broadcasts' codes. */
    private List<String> deliver(String... answers) throws Exception {
        final List<String> events = new ArrayList<>();
        // The receiver is registered before any answer is delivered so no broadcast is missed. A
        // broadcast without a "code" extra would log "stop 0".
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("stop " + intent.getIntExtra("code", 0));
            }
        }, new IntentFilter("intent_global_stop"));
        AuthorizedJsonObjectRequest request = new AuthorizedJsonObjectRequest(Request.Method.POST,
                "http://127.0.0.1/", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt yields 0 when "code" is absent, which is why "{object:{}}" logs "listener
                // 0".
                events.add("listener " + response.optInt("code"));
            }
        }, null);
        for (String answer : answers) {
            request.deliverResponse(new JSONObject(answer));
        }
        // The listener runs synchronously inside deliverResponse, but local broadcasts are
        // dispatched through the main looper. Idling it here delivers them, so every "stop" entry
        // lands after all the "listener" entries.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void stopCodesReachTheAppAfterTheListener() throws Exception {
        // Each of 401, 403, 426 and 503 produces exactly one stop broadcast, in delivery order,
        // after the listener has seen all four.
        assertEquals("[listener 401, listener 403, listener 426, listener 503, stop 401, stop 403, stop 426, stop 503]",
                deliver("{code:401}", "{code:403}", "{code:426}", "{code:503}").toString());
    }

    @Test
    public void otherAnswersStopNothing() throws Exception {
        // Success, other negative codes and a missing code reach the listener only. No stop
        // broadcast appears.
        assertEquals("[listener 0, listener 1, listener -2, listener 0]",
                deliver("{code:0}", "{code:1}", "{code:-2}", "{object:{}}").toString());
    }

    @Test
    public void picturesCarryTheCredentialsOnlyToTheAppsOwnServer() throws Exception {
        // A password must be set first, or there would be nothing for the loader to attach.
        AppController.setPassword("secret");
        GlideHeaderLoader loader = new GlideHeaderLoader(AppController.appContext);
        // The URL is built the same way the app builds its picture-server address. Width and
        // height of 0 do not affect the headers.
        assertEquals("secret", loader.getHeaders(HTTP.serverUrl(BuildConfig.PICS_SERVER) + "/files/1.jpg", 0, 0)
                .getHeaders().get("X-PASSWORD"));
        // A foreign host gets no X-PASSWORD header at all.
        assertNull(loader.getHeaders("http://pictures.example/1.jpg", 0, 0).getHeaders().get("X-PASSWORD"));
    }
}
