/*
 * Parses the server's reply to a sent message into a message id, a timestamp and a send state, and
 * records whether parsing succeeded. The state stays null unless the reply carries a positive
 * msgid (done) or a code equal to the permanent-failure constant. The code check runs last, so a
 * permanent-failure code overrides a positive msgid.
 */
package ru.galbeto.messages.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpSendMessageResponse {
	public static final Integer MSGID_NOT_SET = 0;

	public static final int SEND_STATE_STARTED = 0;
	public static final int SEND_STATE_DONE = 1;
	public static final int SEND_STATE_STARTED_BUT_FAILED = -1;
	public static final int SEND_STATE_PERMANENT_FAILURE = -2;
	
	private String KEY_TIMESTAMP = "timestamp";
	private String KEY_MSGID = "msgid";
	private String KEY_RESPONSE_CODE = "code"; 
	private String KEY_RESPONSE_OBJECT = "object";
	private Boolean valid = false;
	
	private Long timestamp;
	private Long msgId;
	private Integer state;
	private Integer responseCode;
	
	public HttpSendMessageResponse(JSONObject responseObj) {
		// A null reply leaves valid false and every field null.
		if (responseObj == null) return;

		Log.d("unseen", responseObj.toString());

		JSONObject messageJSON;

		try {
			messageJSON = responseObj.getJSONObject(KEY_RESPONSE_OBJECT);

			if (responseObj.has(KEY_RESPONSE_CODE)) {
				responseCode = responseObj.getInt(KEY_RESPONSE_CODE);
			}
			if (messageJSON.has(KEY_TIMESTAMP)) timestamp = messageJSON.getLong(KEY_TIMESTAMP);
			if (messageJSON.has(KEY_MSGID)) {
				msgId = messageJSON.getLong(KEY_MSGID);
				// An msgid of 0 or below leaves the state unset.
				if (msgId > MSGID_NOT_SET){
					state = SEND_STATE_DONE;
				}
			}
			if (responseCode != null && responseCode.equals(SEND_STATE_PERMANENT_FAILURE)) state = SEND_STATE_PERMANENT_FAILURE;

			// This line is reached only when the nested object exists. A reply that lacks the
			// optional code, timestamp or msgid keys still counts as valid.
			valid = true;

    	} catch (JSONException e) {
    		Log.e("unseen",e.toString());
    		valid = false;
    	}


	}

	public Boolean valid() {
		return valid;
	}

	public Integer getState() {
		return state;
	}

	public Long getMsgId() {
		return msgId;
	}

	public Long getTimestamp() {
		return timestamp;
	}
}
