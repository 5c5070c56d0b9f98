/*
 * Receives either a loaded JSON object, an error description, or a connection error title.
 */
package ru.galbeto.messages.callbacks;

import org.json.JSONObject;

public interface LoadCallback {
    public abstract void onSuccess(JSONObject json);
    public abstract void onError   (String descr);
	public abstract void onConnectionError(String title);
}
