/*
 * Stand-in for Firebase's RemoteMessage (no registry serves Firebase): a push message's id and the
 * data that the site's server sent with it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    /** The extra under which the host hands the message's id; every other string extra is data. */
    public static final String KEY_MESSAGE_ID = "google.message_id";

    private final String messageId;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        messageId = bundle.getString(KEY_MESSAGE_ID);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Keeps every other string extra, such as "from"; Firebase leaves its reserved keys
            // out of getData.
            if (!key.equals(KEY_MESSAGE_ID) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }
}
