/*
 * Client for the app's single JSON action endpoint and its long-poll channel, built on Volley.
 * Nearly every public method follows one path. authorizedCredits() supplies the stored email,
 * password and versionCode, and the method adds an "action" key and its own fields. It wraps the
 * map in a JSONObject, posts it through an AuthorizedJsonObjectRequest to mainPointUrl and hands
 * the request to the shared AppController queue. Replies arrive later and are judged by their
 * integer "code" field, where 0 means success, before a CallbackJSON, LoadCallback, ResultReceiver
 * or the AuthCallback from setCallback is called. pollNews is the exception: a GET to pollUrl
 * whose parsed reply is passed on unchecked.
 */
package ru.galbeto.messages.app;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.network.AuthorizedJsonObjectRequest;
import ru.galbeto.messages.network.VolleyMultipartRequest;
import ru.galbeto.messages.util.ImageHelper;
import ru.galbeto.messages.util.MyLog;

/**
 * Apart from the AuthCallback set through setCallback, no request state is kept between calls.
 * Each method builds its own parameter map and request object, so several calls can be in flight
 * at once without sharing parameters.
 */
public class HTTP{
    /**
     * Upper bound for the attempt number in sendMessageWithRetry: an attempt whose number exceeds
     * it fails through onError instead of sending. Counting from SEND_MESSAGE_RETRY_START_NUM,
     * attempts 1 to 4 are sent, so at most four requests go out per message.
     */
    public  static Integer SEND_MESSAGE_RETRY_MAX_ATTEMPTS = 4;
    /**
     * Starting attempt number; passing 1 gives the shortest timeout (1 × 2 × 1000 = 2000 ms) and
     * leaves room for all four attempts.
     */
    public  static Integer SEND_MESSAGE_RETRY_START_NUM = 1;
    /**
     * Reply codes compared against the server's "code" field. These are Integer objects, but
     * response.getInt returns an int, so each == comparison unboxes and compares values rather
     * than references.
     */
    public  static Integer SEND_MESSAGE_RESPONSE_SUCCESS = 0;
    /**
     * A reply with this code makes sendMessageWithRetry send the same message again with the next
     * attempt number instead of reporting to the caller.
     */
    public  static Integer SEND_MESSAGE_RESPONSE_WAITING_FOR_MSGID = -1;
    /**
     * A reply with this code is delivered through onSuccess, exactly like SUCCESS. The callback
     * must read "code" itself to tell the two apart.
     */
    public  static Integer SEND_MESSAGE_RESPONSE_PERMANENT_FAILURE = -2;

    /**
     * Endpoint for every POST action in this class. serverUrl runs once per instance at
     * construction, so the messages.server property only affects HTTP objects created after it was
     * set.
     */
    private String mainPointUrl = serverUrl("https://api.messenger.example/android.gcm.php");
    /**
     * Base of the long-poll channel. pollNews appends "/" plus the channel id, then the time and
     * tag query parameters.
     */
    private String pollUrl = serverUrl("https://poll.messenger.example/sub");

    /**
     * Only auth() reads this field. Its listeners call it without a null check, so setCallback
     * must run before auth's reply arrives.
     */
    private AuthCallback callback;
    private Context context;

    private Boolean is_authorized = false;

    /**
     * Where the app's server calls go: the system property messages.server (e.g.
     * http://127.0.0.1:8080), when set, replaces the scheme, host and port of the given URL.
     */
    public static String serverUrl(String url) {
        // The property is read on every call, so an unset or empty value returns the URL unchanged
        // and a value set later applies to the next call.
        String server = System.getProperty("messages.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server.replaceAll("/+$", "") + url.replaceFirst("^[a-zA-Z]+://[^/]+", "");
    }

    /**
     * Other methods take their callback as an argument; this one is used only by auth().
     */
    public void setCallback(AuthCallback callback){
        this.callback = callback;
    }

    /**
     * Sends one chat message and retries on its own until the server gives a final answer or the
     * attempt limit is passed. It returns false only when att_num is already over
     * SEND_MESSAGE_RETRY_MAX_ATTEMPTS, after calling onError. True means a request was queued, not
     * that it succeeded. Every retry reuses the same unique_id, so all attempts for one message
     * carry the same identifier.
     */
    public boolean sendMessageWithRetry(final Integer att_num, final String msg, final Integer corr_oid, final Long lastMsgId, final String unique_id, final CallbackJSON callback){
        // The per-attempt timeout grows linearly: attempt 1 waits 2000 ms, attempt 2 waits 4000,
        // attempt 3 waits 6000 and attempt 4 waits 8000. Four failing attempts can therefore spend
        // about 20 s in timeouts in total.
        final Integer timeout = att_num*2*1000;
        Log.d("unseen", "attempt num: " +att_num);
        // Checked before anything is sent. With the limit of 4, the call made after attempt 4
        // fails carries 5 and ends the chain here with onError and no request.
        if (att_num > SEND_MESSAGE_RETRY_MAX_ATTEMPTS){
            callback.onError("SEND_MESSAGE_RETRY_MAX_ATTEMPTS reached");
            return false;
        }

        // Declared final so the anonymous listeners can pass it on. Every retry path below uses
        // this next number, which is what guarantees the chain ends.
        final Integer new_att_num = att_num+1;

        // The stored credentials are read again for every attempt, so a retry uses whatever login
        // AppController holds at that moment.
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "SEND_MESSAGE_WITH_RETRY");
        postParams.put("corr_oid", corr_oid.toString());
        postParams.put("message", msg);
        // lastMsgId is optional; when it is null the key is left out of the body entirely.
        if (lastMsgId != null)
            postParams.put("lastMsgId", lastMsgId.toString());
        postParams.put("unique_id", unique_id);
        // Every value in the map is a string, so a corr_oid of 12 is sent as "12".
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("unseen", "resp:" + response.toString());
                try {
                    // SUCCESS and PERMANENT_FAILURE both end the chain via onSuccess. getInt reads
                    // the same field again for each comparison.
                    if (response.getInt("code") == SEND_MESSAGE_RESPONSE_SUCCESS || response.getInt("code") == SEND_MESSAGE_RESPONSE_PERMANENT_FAILURE) {
                        callback.onSuccess(response);
                    } else if (response.getInt("code") == SEND_MESSAGE_RESPONSE_WAITING_FOR_MSGID) {
                        // The server has not produced a message id yet. The message is resent at
                        // once with the next attempt number; the only added wait is that attempt's
                        // longer timeout.
                        sendMessageWithRetry(new_att_num, msg, corr_oid, lastMsgId, unique_id, callback);
                    } else {
                        // Any other code ends the chain with onError carrying the numeric code.
                        callback.onError("code " + response.getInt("code"));
                    }
                }catch (JSONException e){
                    // A reply without a readable integer "code" is treated as a transient failure
                    // and retried, not reported.
                    Log.d("unseen", "format failed, error: "+e.toString());

                    sendMessageWithRetry(new_att_num, msg, corr_oid, lastMsgId, unique_id, callback);
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts also retry. When attempt 4 fails here, the recursive
                // call with 5 reports onError.
                Log.d("unseen", "sending failed, retry; error: " + error.toString());
                sendMessageWithRetry(new_att_num, msg, corr_oid, lastMsgId, unique_id, callback);
            }
        });

        // Volley's own retries are turned off (0 retries, backoff 0), so the manual recursion is
        // the only retry mechanism and each attempt uses exactly its computed timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0f));

        // The request is queued asynchronously and the method returns before any reply. Later
        // attempts start from the listeners, not from a loop here.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);

        return true;

    }


    /**
     * Logs in with explicit credentials instead of the stored ones from authorizedCredits, and
     * reports through the AuthCallback field. Code 0 and CODE_EMAIL_NOT_CONFIRMED both count as
     * success, so the callback must check "code" to learn whether the email still needs
     * confirming. Any other code goes to onError with the whole reply. A reply lacking "code" and
     * a network failure both go to onConnectionError.
     */
    public void auth(final String email, final String passwd, final String token){
        Map<String, String> postParams = new HashMap<>();
        postParams.put("action", "AUTH");
        postParams.put("versionCode", AppController.versionCode().toString());
        postParams.put("email", email);
        postParams.put("passwd", passwd);
        // A null push token is sent as an empty string, so the "token" key is always present and
        // is never a JSON null.
        postParams.put("token", ((token == null)?"":token) );
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                if (response.getInt("code") == 0 || response.getInt("code") == AuthorizedJsonObjectRequest.CODE_EMAIL_NOT_CONFIRMED) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
                }catch (JSONException e){
                    callback.onConnectionError("format failed no 'code' field"+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Reports through the ResultReceiver with result code 1 when the reply's "code" is zero and 0
     * for everything else, including a malformed reply or a network error. The Bundle sent is
     * always empty. The current push token goes along with the request.
     */
    public void logout( final ResultReceiver receiver){
        final Bundle bundle = new Bundle();
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "LOGOUT");
        // getToken can return null before a token has been issued, hence the null check on the
        // next line.
        String token = FirebaseInstanceId.getInstance().getToken();
        postParams.put("token", ((token == null)?"":token) );
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        receiver.send(1, bundle);
                    } else {
                        receiver.send(0, bundle);
                    }
                }catch (JSONException e){
                    receiver.send(0, bundle);
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receiver.send(0, bundle);
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fire-and-forget notice about correspondent corr_oid. The reply and any error are discarded
     * and there is no callback; corr_oid must be non-null because toString is called on it.
     */
    public void sendTyping(final Integer corr_oid){
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "I_AM_TYPING");
        postParams.put("corr_oid", corr_oid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The code is read and dropped. A missing field is swallowed by the empty
                    // catch.
                    response.getInt("code");
                }catch (JSONException e){
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches messages for conversation corr_id, optionally starting at from_msgid. Only a zero
     * code reaches the callback. A non-zero code or a malformed reply is only logged and the
     * callback is never called, so a caller waiting on it will not hear back. A network failure
     * calls onError with a fixed text.
     */
    public void getMessages(final Integer corr_id, Integer from_msgid, Context context, final CallbackJSON callback){
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_MESSAGES");
        postParams.put("corr_id", corr_id.toString());
        if (from_msgid != null)
            postParams.put("from_msgid", from_msgid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "getMessages() error. code != 0");
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError("No internet");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same flow as getMessages but with the GET_HISTORY_MESSAGES action. from_msgid.toString() is
     * called unconditionally, so from_msgid must not be null. A non-zero code is logged together
     * with the whole reply.
     */
    public void getHistoryMessages(final Integer corr_id, Long from_msgid, Context context, final CallbackJSON callback){
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_HISTORY_MESSAGES");
        postParams.put("corr_id", corr_id.toString());
        postParams.put("from_msgid", from_msgid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "getHistoryMessages() error. code != 0\n"+response.toString());
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError("No internet");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same flow as getMessages with a Long starting id that may be null, in which case it is
     * omitted. On a network failure onError receives an empty string rather than a description.
     */
    public void getNewMessages(final Integer corr_id, Long from_msgid, Context context, final CallbackJSON callback){
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_NEW_MESSAGES");
        postParams.put("corr_id", corr_id.toString());
        if (from_msgid != null)
            postParams.put("from_msgid", from_msgid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "getNewMessages() error. code != 0");
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError("");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Loads the folder list. Only success is reported; non-zero codes, malformed replies and
     * network errors all end without any callback.
     */
    public void getFolders( final CallbackJSON callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_FOLDERS");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "getContacts() error. code != 0");
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Loads one page of contacts in folder fid starting at offset. Both are required and sent as
     * decimal strings. As with getFolders, only a zero code produces a callback.
     */
    public void getContacts( final Integer fid,  final Integer offset, Context context, final CallbackJSON callback){
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_CONTACTS");
        postParams.put("fid", fid.toString());
        postParams.put("offset", offset.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "getContacts() error. code != 0");
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Unlike the other list calls, this reports a non-zero code and a malformed reply through
     * onError. A network failure still produces no callback.
     */
    public void clearTrash( final CallbackJSON callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "CLEAR_TRASH");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "getContacts() error. code != 0");
                        callback.onError("code != 0");
                    }
                } catch (JSONException e) {
                    callback.onError("format failed");
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Moves the contacts with the given ids into folder fid. Success is signalled through the
     * ResultReceiver with result code 1 and an empty Bundle; the receiver is never called on any
     * failure.
     */
    public void moveContacts( final Integer fid,  final ArrayList<Integer> ids,  final ResultReceiver resultReceiver){

        // A null folder, or a null or empty id list, is rejected before any request is built.
        if (fid == null || ids == null || ids.size() == 0){
            Log.e("unseen", "moveContacts() empty call");
            return;
        }
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "MOVE_CONTACTS");
        postParams.put("fid", fid.toString());

        JSONObject json = new JSONObject(postParams);
        try {
            // ids becomes a JSON array of numbers rather than a string, which is why it is added
            // after the string map was wrapped. For ids [3, 7] the body carries "ids":[3,7] next
            // to the string fields.
            json.put("ids", new JSONArray(ids));
        } catch (JSONException e) {
            // If the put fails, the error is only logged and the request still goes out, without
            // ids.
            Log.e("unseen", "moveContacts() JSONException: "+e.toString());
        }


        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        Bundle bundle = new Bundle();
                        resultReceiver.send(1, bundle);
                    } else {
                        Log.d("unseen", "moveContacts() error. code != 0");
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Moves a single correspondent, identified by corr_oid, into folder fid. All three arguments,
     * including the callback, are required; a missing one ends the call with a log entry. A
     * non-zero code gives onError, a network error gives onConnectionError, and a malformed reply
     * is only logged.
     */
    public void moveContactByOid(final Integer fid, final Integer corr_oid, final LoadCallback callback) {
        if(fid == null || corr_oid == null || callback == null) {
            Log.e("unseen", "moveContactByOid() empty call");
            return;
        }
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "MOVE_CONTACT_BY_OID");
        postParams.put("fid", fid.toString());
        postParams.put("corr_oid", corr_oid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError("ErrorCode");
                    }
                } catch (JSONException e) {
                    Log.d("unseen", "format failed, error: " + e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same as moveContactByOid, except that the contact is identified by corr_id and the action is
     * MOVE_CONTACT_BY_ID. The callback rules are identical.
     */
    public void moveContactById(final Integer fid, final Integer corr_id, final LoadCallback callback) {
        if(fid == null || corr_id == null || callback == null) {
            Log.e("unseen", "moveContactById() empty call");
            return;
        }
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "MOVE_CONTACT_BY_ID");
        postParams.put("fid", fid.toString());
        postParams.put("corr_id", corr_id.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError("ErrorCode");
                    }
                } catch (JSONException e) {
                    Log.d("unseen", "format failed, error: " + e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends ADD_FAVOURITE for correspondent corr_oid. A null corr_oid returns silently. The
     * receiver hears only about success, with result code 1 and an empty Bundle.
     */
    public void addFavourite(final Integer corr_oid, final ResultReceiver resultReceiver) {
        if (corr_oid == null) {
            return;
        }

        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "ADD_FAVOURITE");

        postParams.put("corr_oid", corr_oid.toString());
        JSONObject json = new JSONObject(postParams);


        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        Bundle bundle = new Bundle();
                        resultReceiver.send(1, bundle);
                    } else {
                        Log.d("unseen", "moveContacts() error. code != 0");
                    }
                } catch (JSONException e) {
                    Log.d("unseen", "format failed, error: " + e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches GET_CONTACT_INFO for corr_oid. Only a zero code reaches the callback; every other
     * outcome is silent apart from logging.
     */
    public void getContactInfo( final Integer corr_oid,  Context context, final CallbackJSON callback){
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_CONTACT_INFO");
        postParams.put("corr_oid", corr_oid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "getContactInfo() error. code != 0");
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Requests GET_ANKETA_FULL for corr_oid. Network failures go to onConnectionError with the
     * Volley error text and the stack trace is printed. Non-zero and malformed replies are only
     * logged.
     */
    public void getAnketa( final Integer corr_oid, final LoadCallback callback){
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_ANKETA_FULL");
        postParams.put("corr_oid", corr_oid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "getAnketa() error. code != 0");
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("unseen", "error.toString():"+ error.toString());
                callback.onConnectionError(error.toString());
                error.printStackTrace();
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Requests correspondent corr_oid's photos, sending photoPassword as photo_password. Any
     * non-zero code is reported as a fixed wrong-password message in Russian. A network failure is
     * reported as the app's no-internet string resource, read through AppController.appContext. A
     * malformed reply is only logged.
     */
    public void getPhotos( final Integer corr_oid,  final String photoPassword, final CallbackJSON callback){
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_PHOTOS");
        postParams.put("photo_password", photoPassword);
        postParams.put("corr_oid", corr_oid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError("Неверный пароль");
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("unseen", "error: "+error.toString());
                callback.onError(AppController.appContext.getString(R.string.snckbr_no_internet));
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Asks GET_LATEST_VERSION. Only a zero code reaches onSuccess and network errors reach
     * onConnectionError; other outcomes are only logged.
     */
    public void getLatestVersion( final LoadCallback callback){
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_LATEST_VERSION");

        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    if (response.getInt("code") == 0){
                        callback.onSuccess(response);
                    }else {
                        Log.d("unseen", "error. code != 0");
                    }

                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends GET_USER_INFO together with the token held by AppController. Only success is reported;
     * errors produce no callback.
     */
    public void getUserInfo(final Context context, final CallbackJSON callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_USER_INFO");
        postParams.put("token", AppController.getToken());
        JSONObject json = new JSONObject(postParams);
        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "error. code != 0");
                    }
                } catch (JSONException e) {
                    Log.d("unseen", "format failed, error: " + e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends ANY_NEWS for conversation corr_oid after lastMsgId. corr_oid is already a string here,
     * while lastMsgId must be non-null. Only a zero code reaches the callback.
     */
    public void anyNews( final String corr_oid, final Integer lastMsgId, final CallbackJSON callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "ANY_NEWS");
        postParams.put("corr_oid", corr_oid);
        postParams.put("lastMsgId", lastMsgId.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "AnyNews() error. code != 0");
                    }
                } catch (JSONException e) {
                    Log.d("unseen", "format failed, error: " + e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Timeout of 50 s with one retry and backoff multiplier 1. Volley adds timeout ×
        // multiplier on a retry, so the second try waits 100 s, and the request can stay pending
        // for up to 150 s before failing.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends PING with the stored credentials. The outcome is only logged and errors are ignored.
     */
    public void ping() {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "PING");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        Log.d("unseen", "ping() done");
                    } else {
                        Log.d("unseen", "AnyNews() error. code != 0");
                    }
                } catch (JSONException e) {
                    Log.d("unseen", "format failed, error: " + e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Posts the dummy string under DUMMY_ACTION. As with ping, the reply is only logged and errors
     * are ignored.
     */
    public void sendDummyAction( String dummy) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "DUMMY_ACTION");
        postParams.put("dummy", dummy);
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        Log.d("unseen", "sendDummyAction() done");
                    } else {
                        Log.d("unseen", "sendDummyAction() error. code != 0");
                    }
                } catch (JSONException e) {
                    Log.d("unseen", "format failed, error: " + e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Long-polls channel eid by a GET to pollUrl/eid with time and tag as query parameters,
     * bypassing authorizedCredits: no credentials are in the URL, and the empty JSON object used
     * as body carries none. Any parsed reply goes straight to onSuccess without a "code" check.
     * Any Volley error, including a parse error, goes to onError.
     */
    public void pollNews( final String tag, final String time, final String eid, final CallbackJSON callback) {
        Log.d("unseen", "pollNews with: \""+ time+"\"/\""+tag+"\" from channel: "+eid);
        // A null time becomes an empty time parameter. Otherwise it is URL-encoded, so spaces,
        // plus signs or colons survive in the query string. tag and eid are inserted as given.
        String time_e = "";
        if(time != null){

            try {
                time_e = URLEncoder.encode(time, "utf-8");

            } catch (UnsupportedEncodingException e) {
                // Java guarantees UTF-8 support, so this fallback to an empty time is not reached
                // with the "utf-8" name used above.
                time_e = "";
                Log.d("unseen", "failed to encode");
            }
        }
        Map<String, String> postParams = new HashMap<>();
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        // The URL is assembled here. For eid "7", time "a b" and tag "x" it becomes pollUrl +
        // "/7?time=a+b&tag=x", because URLEncoder turns spaces into plus signs.
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.GET, pollUrl+"/"+eid+"?time="+time_e+"&tag="+tag, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError("pollNews(): Internet failed");
            }
        }) {

            // A 304 Not Modified reply is treated as an empty JSON object
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body text is decoded with the charset from the Content-Type header, or
                    // UTF-8 when none is given. parseCacheHeaders builds the cache entry from the
                    // response headers.
                    String jsonString = (response.statusCode==304)?"{}":new String(response.data,HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // Decoding and JSON failures become a ParseError, which Volley delivers to the
                    // error listener, so onError fires.
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };

        // Same 50 s, one-retry policy as anyNews, so a poll can stay open for up to about 150 s
        // before onError.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Loads a page of GET_VIEWS from offset for the given period. Unlike most methods, every
     * outcome produces exactly one callback: onSuccess for code 0, onError for other codes and for
     * a reply without "code", and onConnectionError for network failures.
     */
    public void getViews( final Integer offset, final Integer period, final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_VIEWS");
        postParams.put("offset", offset.toString());
        postParams.put("period", period.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                if (response.getInt("code") == 0) {
                    callback.onSuccess(response);
                } else {
                    callback.onError("code != 0");
                }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                    callback.onError("format failed no 'code' field"+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Loads a page of search results at offset, optionally bounded by startTime; a null startTime
     * omits start_time. Non-zero and malformed replies produce no callback, while network errors
     * reach onConnectionError.
     */
    public void getSearchResults( final Integer offset, final Integer startTime, final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_SEARCH_RESULTS");
        postParams.put("offset", offset.toString());
        if (startTime != null)
            postParams.put("start_time", startTime.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        Log.d("unseen", "getContacts() error. code != 0");
                    }
                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Every outcome calls back. A non-zero code passes the whole reply text to onError so the
     * caller can inspect it.
     */
    public void getSearchSettings( final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_SEARCH_SETTINGS");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.toString());
                    }
                }catch (JSONException e){
                    callback.onError("format failed no 'code' field"+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Saves search filters. Integers and Booleans are sent through toString, so with_photos
     * arrives as "true" or "false" and the ages as decimal text. None of the Integer or Boolean
     * arguments may be null. A missing "code" is reported through onConnectionError, whereas
     * getSearchSettings uses onError for the same case.
     */
    public void saveSearchSettings(final String i_am, final String look_for, final Integer age_from, final Integer age_to,
                                   final String where_key, final Boolean with_photos, final Boolean hideHiddenOnlyPhotos, final Boolean online_only,
                                   final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "SAVE_SEARCH_SETTINGS");
        postParams.put("i_am", i_am);
        postParams.put("look_for", look_for);
        postParams.put("age_from", age_from.toString());
        postParams.put("age_to", age_to.toString());
        postParams.put("where_key", where_key);
        postParams.put("with_photos", with_photos.toString());
        postParams.put("hide_hidden_only_photos", hideHiddenOnlyPhotos.toString());
        postParams.put("online_only", online_only.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError("Code != 0");
                    }
                }catch (JSONException e){
                    callback.onConnectionError("format failed no 'code' field"+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Requests MAKE_TOP of the given type. A non-zero code passes the server's "message" to
     * onError.
     */
    public void makeTop( final String typeChat, final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "MAKE_TOP");
        postParams.put("type", typeChat);
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        // If "message" is missing, getString throws, and the catch below reports
                        // the reply through onConnectionError instead of onError.
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.onConnectionError("format failed no 'code' field"+e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Registers a new account, so it builds its own map without stored credentials or versionCode
     * and passes the reCAPTCHA token. A JSONException, including one from a missing "message" on a
     * non-zero code, is swallowed and no callback fires. A network failure gives onConnectionError
     * with an empty string.
     */
    public void register(final String name, final String email, final String gender, final String dateofbirth,
                         final String city, final String metro, final String recaptcha_token, final LoadCallback callback) {


        Map<String, String> postParams = new HashMap<>();

        postParams.put("action", "REGISTER_CAPTCHA");
        postParams.put("name", name);
        postParams.put("email", email);
        postParams.put("gender", gender);
        postParams.put("dateofbirth", dateofbirth);
        postParams.put("city", city);
        postParams.put("metro", metro);
        postParams.put("recaptcha_token", recaptcha_token);

        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends ADD_TO_GALLERY with quantity, which must be non-null. The callback pattern matches
     * register, including the silent end when the reply cannot be read.
     */
    public void addToGallery(final Integer quantity, final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "ADD_TO_GALLERY");
        postParams.put("quantity", quantity.toString());

        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends GALLERY_SAVE with num and slogan. As with register, an unreadable reply or a missing
     * "message" ends with no callback.
     */
    public void gallerySave(final Integer num, final String slogan, final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GALLERY_SAVE");
        postParams.put("num", num.toString());
        postParams.put("slogan", slogan);

        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches GET_MAKE_TOP data. Network failures pass the Volley error text, while unreadable
     * replies end with no callback.
     */
    public void getMakeTopInfo(final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_MAKE_TOP");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Overload that sends GET_USER_PHOTOS with only the stored credentials. Unlike the
     * correspondent overload, a non-zero code passes the server message, and a missing field is
     * reported through onConnectionError.
     */
    public void getPhotos( final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_USER_PHOTOS");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.onConnectionError("format failed no 'code' field"+e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Fetches one photo by photo_oid and passes only the nested "object" to onSuccess, not the
     * whole reply. If "object" is absent, the JSONException routes to onConnectionError.
     */
    public void getUserPhoto(final Long photo_oid, final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_USER_PHOTO");
        postParams.put("photo_oid", photo_oid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response.getJSONObject("object"));
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.onConnectionError("format failed no 'code' field"+e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Uses a Map<String, Object> so photo is embedded as a nested JSON object rather than a
     * string. Because authorizedCredits returns only String values, email and password are added
     * by hand here and versionCode is not sent.
     */
    public void saveUserPhoto( final JSONObject photo, final LoadCallback callback) {
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("action", "SAVE_USER_PHOTO");
        postParams.put("email", AppController.getEmail());
        postParams.put("passwd", AppController.getPassword());
        postParams.put("photo", photo);
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                }catch (JSONException e){
                    callback.onConnectionError("format failed no 'code' field"+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onConnectionError(error.toString());
            }
        });


        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Deletes photo photo_oid. Every outcome calls back once, with the server message on a
     * non-zero code.
     */
    public void deleteUserPhoto(final Long photo_oid, final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "DELETE_USER_PHOTO");
        postParams.put("photo_oid", photo_oid.toString());
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                }catch (JSONException e){
                    callback.onConnectionError("format failed no 'code' field"+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onConnectionError(error.toString());
            }
        });


        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Uploads a photo as Base64 text inside the JSON body instead of as multipart. The whole file
     * is read into memory first, and the encoded text is about 4/3 of the file size: a 3000-byte
     * file becomes 4000 characters before Base64.DEFAULT adds its line breaks.
     */
    public void uploadUserPhotoBASE64( final String photoPath, final LoadCallback callback) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("action", "UPLOAD_USER_PHOTO_BASE64");
        postParams.put("email", AppController.getEmail());
        postParams.put("passwd", AppController.getPassword());

        InputStream is;
        String encodedBase64="";
        try {
            is = new FileInputStream(photoPath);

            // The file is copied in 8192-byte chunks into an in-memory buffer. read returns -1 at
            // end of file, which ends the loop.
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                while ((bytesRead = is.read(buffer)) != -1)
                {
                    output.write(buffer, 0, bytesRead);
                }
                is.close();
            } catch (IOException e) {
                // A read failure reports onError and returns without sending anything.
                e.printStackTrace();
                callback.onError(e.toString());
                return;
            }

            encodedBase64  = Base64.encodeToString(output.toByteArray(),Base64.DEFAULT);
        } catch (FileNotFoundException e1) {
        }
        // When the file was not found, the catch above does nothing, so encodedBase64 keeps its
        // initial value and the request is still sent.
        postParams.put("photoBASE64", encodedBase64);

        JSONObject json = new JSONObject(postParams);
        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                }catch (JSONException e){
                    callback.onConnectionError("format failed no 'code' field"+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                callback.onConnectionError(error.toString());
            }
        });


        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Uploads a photo file as a multipart form. Text fields come from getParams and the file bytes
     * from getByteData, both invoked by VolleyMultipartRequest rather than here. The reply arrives
     * as a raw NetworkResponse, so the listener parses the JSON itself.
     */
    public void uploadUserPhoto( final String photoPath, final String photoTitle, final Boolean photoHidden,
                                 final LoadCallback callback) {
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, mainPointUrl,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {


                        // Decoded with the platform default charset, which on Android is UTF-8.
                        String resultResponse = new String(response.data);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(resultResponse);
                            Log.d("unseen", "Hey: "+resultResponse);

                            if (jsonObject.getInt("code") == 0) {
                                callback.onSuccess(jsonObject);
                            } else {
                                // optString yields an empty string when "message" is missing, so a
                                // non-zero code always reaches onError rather than throwing.
                                callback.onError(jsonObject.optString("message"));
                            }
                        } catch (JSONException e) {
                            callback.onConnectionError("format failed no 'code' field" + e.toString());
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null when no HTTP reply arrived. In that case only
                        // timeout and no-connection errors get specific text; anything else keeps
                        // "Unknown error".
                        NetworkResponse networkResponse = error.networkResponse;
                        String errorMessage = "Unknown error";
                        if (networkResponse == null) {
                            // Exact class comparison, so subclasses of these error types fall
                            // through to "Unknown error".
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMessage = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMessage = "Failed to connect server";
                            }
                        } else {
                            // With an HTTP error reply, the body must be JSON with both "status"
                            // and "message". If either is missing, the JSONException skips the
                            // status mapping and "Unknown error" remains.
                            String result = new String(networkResponse.data);
                            try {
                                JSONObject response = new JSONObject(result);
                                String status = response.getString("status");
                                String message = response.getString("message");

                                Log.e("Error Status", status);
                                Log.e("Error Message", message);

                                // Only 404, 401, 400 and 500 are mapped. A 401 whose message is
                                // "m" yields "m Please login again"; other statuses keep "Unknown
                                // error".
                                if (networkResponse.statusCode == 404) {
                                    errorMessage = "Resource not found";
                                } else if (networkResponse.statusCode == 401) {
                                    errorMessage = message+" Please login again";
                                } else if (networkResponse.statusCode == 400) {
                                    errorMessage = message+" Check your inputs";
                                } else if (networkResponse.statusCode == 500) {
                                    errorMessage = message+" Something is getting wrong";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i("Error", errorMessage);
                        error.printStackTrace();
                        // Every failure path ends in onConnectionError, never in onError.
                        callback.onConnectionError(errorMessage);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns an empty header map, so this request adds no headers of its own.
                Map<String, String> headers = new HashMap<>();
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Credentials are read from AppController when this method runs, not when
                // uploadUserPhoto was called.
                Map<String, String> params = authorizedCredits();
                params.put("action", "UPLOAD_USER_PHOTO");
                params.put("photo_title", photoTitle);
                // photoHidden is unboxed here, so it must be non-null; the flag is sent as "1" or
                // "0".
                if(photoHidden)
                    params.put("photo_hidden", "1");
                else
                    params.put("photo_hidden", "0");
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                    // The bytes from photoPath go under field photo_file with a fixed file name
                    // and JPEG type, whatever the actual file is.
                    params.put("photo_file", new DataPart("photo.jpg",
                                    ImageHelper.getBytesFromImageFile(photoPath),
                                    "image/jpeg"));
                return params;
            }

        };
        // Timeout of 50 s and no Volley retry, so a failed upload is reported once and not
        // repeated.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                0,
                0f));
        AppController.getInstance().addToRequestQueue(multipartRequest);

    }

    /**
     * Stores hiddenPhotoPassword as hidden_photo_password. Every outcome calls back, and a missing
     * field goes through onConnectionError.
     */
    public void saveHiddenPhotoPassword( final String hiddenPhotoPassword, final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "SAVE_HIDDEN_PHOTO_PASSWORD");
        postParams.put("hidden_photo_password", hiddenPhotoPassword);
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                }catch (JSONException e){
                    callback.onConnectionError("format failed no 'code' field"+e.toString());
                }
                return;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends CAN_I_PROCEED. Success passes the whole reply, and a reply that cannot be read ends
     * with no callback.
     */
    public void canIProceed( final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "CAN_I_PROCEED");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends VIP of the given type. A network failure gives onConnectionError with an empty string,
     * and an unreadable reply gives nothing.
     */
    public void vip( final String type, final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "VIP");
        postParams.put("type", type);
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches GET_VIP data. A network failure reports a fixed text instead of the Volley error,
     * and an unreadable reply ends silently.
     */
    public void getVipInfo( final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_VIP");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("Error");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches GET_GALLERY with the same callback rules as getVipInfo.
     */
    public void getGallery( final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_GALLERY");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("Error");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same as getGallery but sends GET_GALLERY_WITH_GMT.
     */
    public void getGalleryWithGMT( final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_GALLERY_WITH_GMT");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("Error");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }
    /**
     * Fetches GET_ADD_TO_GALLERY. A non-zero code passes the server message, and unreadable
     * replies end silently.
     */
    public void getAddToGalleryInfo(final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_ADD_TO_GALLERY");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("error");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same as getAddToGalleryInfo but sends GET_ADD_TO_GALLERY_EDIT.
     */
    public void getAddToGalleryEditInfo(final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_ADD_TO_GALLERY_EDIT");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("code") == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response.getString("message"));
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError("Error");
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Loads GET_COUNTRIES. A non-zero code passes the whole reply text to onError, a network
     * failure passes the Volley error text, and a malformed reply is only logged.
     */
    public void getCountries( final CallbackJSON callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_COUNTRIES");

        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    if (response.getInt("code") == 0){
                        callback.onSuccess(response);
                    }else {
                        callback.onError(response.toString());
                    }

                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends GET_CITIES with country_key placed under the "city_key" field. Only a zero code calls
     * back; other codes, malformed replies and network errors all end silently.
     */
    public void getCities(final String country_key, final CallbackJSON callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_CITIES");
        postParams.put("city_key", country_key);

        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    if (response.getInt("code") == 0){
                        callback.onSuccess(response);
                    }

                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Loads GET_METRO data for city_key, with the same callback rules as getCountries.
     */
    public void getMetro(final String city_key, final CallbackJSON callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "GET_METRO");
        postParams.put("city_key", city_key);

        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    if (response.getInt("code") == 0){
                        callback.onSuccess(response);
                    }else {
                        callback.onError(response.toString());
                    }

                }catch (JSONException e){
                    Log.d("unseen", "format failed, error: "+e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends IS_EMAIL_CONFIRMED and returns the reply through onSuccess on code 0. Otherwise
     * onError receives "message", or an empty string via optString. Only a reply lacking "code"
     * ends silently, logged via MyLog.
     */
    public void isEmailConfirmed(final LoadCallback callback) {
        Map<String, String> postParams = authorizedCredits();
        postParams.put("action", "IS_EMAIL_CONFIRMED");
        JSONObject json = new JSONObject(postParams);

        JsonObjectRequest jsonObjectRequest;
        jsonObjectRequest = new AuthorizedJsonObjectRequest(Request.Method.POST, mainPointUrl, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                if (response.getInt("code") == 0) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response.optString("message"));
                }
                }catch (JSONException e){
                    MyLog.d("format failed, error: "+e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onConnectionError(error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    public void setContext(Context _context){
        this.context = _context;
    }

    public boolean is_authorized() {
        return is_authorized;
    }

    /**
     * Builds a fresh mutable map for each request, so callers can add their own keys without
     * affecting other requests. Email and password are read from AppController at call time, so a
     * changed login applies from the next request on. versionCode() must not return null, since
     * toString is called on it.
     */
    private Map<String, String> authorizedCredits(){
        Map<String, String> postParams = new HashMap<>();

        postParams.put("email", AppController.getEmail());
        postParams.put("passwd", AppController.getPassword());
        postParams.put("versionCode", AppController.versionCode().toString());
        return postParams;
    }

}
