/*
 * Single hook that is called through onRetry to run an operation again.
 */
package ru.galbeto.messages.callbacks;

public interface Retry{
	public void onRetry();
}
