/*
 * Long-polls a message channel and broadcasts each message locally as "messages_poll".
 * onStartCommand posts a runnable that, on the first start of an instance, reads the channel, tag
 * and timestamp from the intent and calls doWork. doWork sends a GET with the URL-encoded time and
 * tag. A success reply with a "text" object moves the position to its "time" and "tag". A failure
 * reply moves it to its Etag and Last-Modified headers. Both callbacks call doWork again until
 * onDestroy sets pleaseStop and cancels the requests.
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
 * Message long-poll loop; unlike the gallery service its position lives per instance and always
 * comes from the intent that starts the loop. A start while the loop runs starts no second one.
 */
public class PollService extends Service {
    public static String TAG = "PollService";
    public static String KEY_MESSAGE = "message";
    public static String KEY_CHANNEL = "channel";

    public static String KEY_TAG = "tag";
    public static String KEY_TIMESTAMP = "timeStamp";

    private AsyncHttpClient client;
    private String channel;

    private Handler handler;
    private Integer number = 0;
    private boolean pleaseStop = false;
    private boolean polling = false;
    /**
     * The client timeout is in milliseconds, so a request with no reply ends in onFailure after 50
     * seconds and is sent again.
     */
    private Integer timeout = 50000;
    int mStartMode;

    private String timeStamp, tag;

    @Override
    public void onCreate() {

        client = new AsyncHttpClient();
        client.setTimeout(timeout);
        client.setLoggingEnabled(false);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("unseen", TAG + " onStartCommand()");
        pleaseStop = false;
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // polling is never cleared in this class, so later starts on the same instance
                // leave the channel and position unchanged, even when their extras differ.
                if (intent != null && !polling) {
                    polling = true;
                    channel = intent.getStringExtra(KEY_CHANNEL);
                    tag = intent.getStringExtra(KEY_TAG);
                    timeStamp = intent.getStringExtra(KEY_TIMESTAMP);
                    doWork(channel);
                }
            }
        };
        handler.post(runnable);

        return mStartMode;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        pleaseStop = true;
        client.cancelAllRequests(true);
    }

    private void doWork(final String channel) {
        // Stops the loop once onDestroy has run, even when a callback for a cancelled request
        // still arrives.
        if (pleaseStop) {
            return;
        }
        String timeStampEscaped = "";
        String tagEscaped = "";
        number++;
        try {
            timeStampEscaped = URLEncoder.encode(timeStamp, "utf-8");
            // String.valueOf turns a null tag into the text "null" before it is encoded.
            tagEscaped = URLEncoder.encode(String.valueOf(tag), "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("unseen", "failed to encode");
        }

        String request = HTTP.serverUrl("https://messages-host.example/sub/") + channel + "?time=" + timeStampEscaped + "&tag=" + tagEscaped;
        client.get(this, request, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = "";
                try {
                    jsonStr = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                try {
                    JSONObject messageJSON = new JSONObject(jsonStr);

                    // Если сообщение непустое
                    if (messageJSON.has("text")) {

                        // Here a "text" value that is not an object throws straight to the outer
                        // catch, so no broadcast is sent but polling still continues at doWork
                        // below.
                        JSONObject textJSON = messageJSON.getJSONObject("text");

                        String newTimeStamp = messageJSON.getString("time");
                        String newTag = messageJSON.getString("tag");

                        // The position moves only when both fields are non-empty; otherwise the
                        // broadcast carries the previous values.
                        if (newTimeStamp.length() != 0 && newTag.length() != 0) {
                            timeStamp = newTimeStamp;
                            tag = newTag;
                        }

                        Intent intent = new Intent("messages_poll");
                        intent.putExtra(KEY_MESSAGE, textJSON.toString());
                        intent.putExtra(KEY_TAG, tag);
                        intent.putExtra(KEY_TIMESTAMP, timeStamp);

                        LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(intent);

                    }

                } catch (JSONException e) {
                }
                // Because client.get is asynchronous, this call does not deepen the stack; each
                // request is sent only after the previous reply is handled.
                doWork(channel);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String newTimeStamp = "";
                String newTag = "";
                if (headers != null) {
                    for (Header header : headers) {
                        switch (header.getName()) {
                            // The header names are matched case-sensitively, and the position
                            // changes only when both headers are found.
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
                if (newTimeStamp.length() != 0 && newTag.length() != 0) {
                    timeStamp = newTimeStamp;
                    tag = newTag;
                }
                doWork(channel);
            }
        });
        // This runs right after client.get returns and before any reply, so it logs how many
        // requests have been sent so far.
        Log.d("unseen", "[" + number + "]");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
