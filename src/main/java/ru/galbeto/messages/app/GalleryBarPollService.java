/*
 * Long-polls a gallery channel and turns each server message into a local broadcast.
 * onStartCommand seeds the shared tag and timestamp when they are empty, then posts a runnable
 * that starts doWork for the intent's channel. doWork sends a GET with the URL-encoded time and
 * tag. A success reply with a "text" entry moves the position to its "time" and "tag" and
 * broadcasts the user object. A failure reply takes the position from its Etag and Last-Modified
 * headers. The position lives in static fields, so it outlives a single service instance and reset
 * and isTagAndTimestampEmpty can reach it without one.
 */
package ru.galbeto.messages.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long-poll loop for the gallery channel: each response, success or failure, immediately starts
 * the next request. A start while the loop runs starts no second one.
 */
public class GalleryBarPollService extends Service {
    public static String TAG = "GalleryBarPollService";
    public static String KEY_JSON_GALLERY_USER = "message";
    public static String KEY_CHANNEL = "channel";

    public static String KEY_TAG = "tag";
    public static String KEY_TIMESTAMP = "timeStamp";

    private AsyncHttpClient client;
    private String channel;

    private Handler handler;
    private Integer number = 0;
    /**
     * Read at the top of doWork, so a response that arrives after onDestroy issues no further
     * request.
     */
    private boolean pleaseStop = false;
    /**
     * Set by the first runnable and never cleared in this class, so for the life of an instance
     * every later start only refreshes pleaseStop and the seed values.
     */
    private boolean polling = false;
    /**
     * The client timeout is in milliseconds, so a request with no reply ends in onFailure after 50
     * seconds and the loop starts again.
     */
    private final int timeout = 50000;

    /**
     * Both fields are static, so a recreated service in the same process continues from the last
     * position instead of reseeding from the intent.
     */
    private static String timeStamp, tag;

    @Override
    public void onCreate() {
        Log.d("unseen", TAG + " onCreate()");
        client = new AsyncHttpClient();
        client.setLoggingEnabled(false);
        client.setTimeout(timeout);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        pleaseStop = false;

        // If tag & timestamp were lost (e.g. the service was killed),
        // start again from the initial tag and the timestamp passed in the intent
        if (tag == null || timeStamp == null || tag.equals("") || timeStamp.equals("")) {
            // Reseeds both values together, so the position never mixes a stored tag with a new
            // timestamp or the reverse.
            tag = "1";
            timeStamp = intent.getStringExtra(KEY_TIMESTAMP);
        }

        Log.d("unseen", TAG + " onStartCommand() with tag: " + tag + " timestamp: " + timeStamp);
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (intent != null && !polling) {
                    polling = true;
                    channel = intent.getStringExtra(KEY_CHANNEL);
                    doWork(channel);
                }
            }
        };
        handler.post(runnable);

        // Restarts the service and delivers the intention object
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        pleaseStop = true;
        client.cancelAllRequests(true);
        Log.d("unseen", "gallery polling stopped");
    }

    private void doWork(final String channel) {
        Log.d("unseen", "[" + number + "]");
        // Checked before number is incremented, so the counter only counts requests that were
        // actually sent.
        if (pleaseStop) {
            return;
        }
        String timeStampEscaped = "";
        String tagEscaped = "";
        number++;

        // Возвращаем значения по умолчанию, если значения обнулены
        if (timeStamp == null || tag == null) {
            // Both are cleared even if only one is null, because URLEncoder.encode throws on null
            // and the pair only makes sense together.
            timeStamp = "";
            tag = "";
        }

        try {
            // If encoding fails, the escaped values stay empty and the request goes out with an
            // empty time and tag.
            timeStampEscaped = URLEncoder.encode(timeStamp, "utf-8");
            tagEscaped = URLEncoder.encode(tag, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("unseen", "failed to encode");
        }

        String request = HTTP.serverUrl("https://gallery-host.example/sub/") + channel + "?time=" + timeStampEscaped + "&tag=" + tagEscaped;
        client.get(this, request, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("unseen", "onSuccess() called: " + statusCode);
                String jsonStr = "";
                try {
                    jsonStr = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.d("unseen", "e: " + e.toString());
                }
                Log.d("unseen", "JSON: " + jsonStr);
                // Обрабатываем получение нового пользователя для галереи
                try {
                    JSONObject messageJSON = new JSONObject(jsonStr);

                    // Если сообщение непустое
                    if (messageJSON.has("text")) {

                        try {
                            // A "text" entry without an "object" inside throws here, which skips
                            // the broadcast but still reaches the next doWork call.
                            JSONObject userJSON = messageJSON.getJSONObject("text").getJSONObject("object");

                            String newTimeStamp = messageJSON.getString("time");
                            String newTag = messageJSON.getString("tag");

                            // An empty "time" or "tag" keeps the old position, and the broadcast
                            // below still goes out carrying those old values.
                            if (newTimeStamp.length() != 0 && newTag.length() != 0) {
                                timeStamp = newTimeStamp;
                                tag = newTag;
                            } else {
                                Log.e("unseen", "No new timestamp");
                            }

                            // Отправляем локальное сообщение о новом фото
                            Intent intent = new Intent("intent_new_gallery_user");
                            intent.putExtra(KEY_JSON_GALLERY_USER, userJSON.toString());

                            // These extras carry the position after the update, which is the same
                            // position the next request will use.
                            intent.putExtra(KEY_TAG, tag);
                            intent.putExtra(KEY_TIMESTAMP, timeStamp);

                            LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(intent);

                        } catch (JSONException e) {
                            Log.e("unseen", "JSONException 1");
                        }

                    }

                } catch (JSONException e) {
                    Log.e("unseen", "JSONException 2: " + e.toString());
                }
                // client.get is asynchronous, so doWork has already returned before this callback
                // runs and the stack does not grow from one poll to the next.
                doWork(channel);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("unseen", "onFailure() called status code: " + statusCode);
                String newTimeStamp = "";
                String newTag = "";
                // Headers are null when no response came back, for example on a timeout, and then
                // the loop retries with the same position.
                if (headers != null) {
                    for (Header header : headers) {
                        switch (header.getName()) {
                            // The String switch is case sensitive, so only headers named exactly
                            // "Etag" and "Last-Modified" are read.
                            case "Etag":
                                newTag = header.getValue();
                                break;
                            case "Last-Modified":
                                newTimeStamp = header.getValue();
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Both headers must be present; one on its own leaves the old position in place.
                if (newTimeStamp.length() != 0 && newTag.length() != 0) {
                    timeStamp = newTimeStamp;
                    tag = newTag;
                }
                doWork(channel);
            }
        });
    }

    /**
     * Clearing both values makes the next onStartCommand reseed from its intent; a loop that is
     * already running sends an empty time and tag until a response supplies new ones.
     */
    public static void reset() {
        tag = "";
        timeStamp = "";
    }

    public static Boolean isTagAndTimestampEmpty() {
        // This is the same test onStartCommand uses to decide whether to reseed.
        return tag == null || timeStamp == null || tag.equals("") || timeStamp.equals("");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
