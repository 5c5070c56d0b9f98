/*
 * Login outcome callback: the server's JSON when it accepts or refuses, or an error text when it
 * can't be reached.
 */
package ru.galbeto.messages.app;

import org.json.JSONObject;

/**
 * Result of HTTP.auth(): accepted, refused by the server, or not reached.
 */
public interface AuthCallback {
    public void onSuccess(JSONObject response);
    public void onError(JSONObject response);
    public void onConnectionError(String error);
}
