package ru.galbeto.messages.interfaces;

/**
 * "Show Alert Dialog" operation.
 */
public interface ShowAlertDialog{
	/**
	 * Asks the implementer to show its alert dialog.
	 */
	public void showAlertDialog();
}
