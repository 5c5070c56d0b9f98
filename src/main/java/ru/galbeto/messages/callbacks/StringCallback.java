/*
 * Receives one String result when an operation completes successfully.
 */
package ru.galbeto.messages.callbacks;

public interface StringCallback {
    public void onSuccess(String string);
}
