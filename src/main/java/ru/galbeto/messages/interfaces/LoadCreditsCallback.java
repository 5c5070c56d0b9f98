/*
 * Receives credits as raw and formatted text, or a bare error signal.
 */
package ru.galbeto.messages.interfaces;

public interface LoadCreditsCallback {
    public void onSuccess(String credits, String formatted_credits);
    public void onError();
}
