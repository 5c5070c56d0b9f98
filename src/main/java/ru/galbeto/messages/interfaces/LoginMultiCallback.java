/*
 * Delivers the whole loaded list of LoginMultiUser entries in one call.
 */
package ru.galbeto.messages.interfaces;

import java.util.ArrayList;

import ru.galbeto.messages.model.LoginMultiUser;

/**
 * Asyncronous loading callback.
 */

public interface LoginMultiCallback {
	public void onLoad(ArrayList<LoginMultiUser> array);
}
