/*
 * Reports, by list position, clicks on a row and on its action control.
 */
package ru.galbeto.messages.interfaces;

/**
 * LoginMulti click interface
 */
public interface LoginMultiClickListener {
	public void onRowClicked(int position);
	public void onActionClicked(int position);
	
}
