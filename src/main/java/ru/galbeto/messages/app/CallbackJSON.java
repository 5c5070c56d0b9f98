/*
 * Two-way result callback: onSuccess gets the parsed answer, onError gets a text describing what
 * went wrong.
 */
package ru.galbeto.messages.app;

import org.json.JSONObject;

/**
 * Result of a server call: the answer, or a description of the failure.
 */
public interface CallbackJSON {
    public void onSuccess(JSONObject json);
    public void onError(String descr);
}
