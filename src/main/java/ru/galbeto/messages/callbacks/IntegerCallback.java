/*
 * Receives one Integer result when an operation completes successfully.
 */
package ru.galbeto.messages.callbacks;

public interface IntegerCallback {
    public void onSuccess(Integer i);
}
