/*
 * Keeps a static map from each receiver to the actions it was registered for, so registerUnique
 * can skip repeats and unregister can tell registered receivers from others. Receivers and sends
 * go through the application's LocalBroadcastManager, so these broadcasts stay inside the app.
 */
package ru.galbeto.messages.app;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * In-app broadcasts over LocalBroadcastManager.
 */
public class Broadcast {
    /**
     * Strong references: a receiver stays in this map until unregister removes it.
     */
    private static final Map<BroadcastReceiver, Set<String>> registered = new HashMap<>();

    private static LocalBroadcastManager manager() {
        return LocalBroadcastManager.getInstance(AppController.appContext);
    }

    public static void register(BroadcastReceiver receiver, String action) {
        Set<String> actions = registered.get(receiver);
        if (actions == null) {
            actions = new HashSet<>();
            registered.put(receiver, actions);
        }
        // Nothing is checked here, so a second call for the same action adds another filter to
        // LocalBroadcastManager.
        actions.add(action);
        manager().registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Registers the receiver for the action only if it is not registered for it already.
     */
    public static void registerUnique(BroadcastReceiver receiver, String action) {
        Set<String> actions = registered.get(receiver);
        if (actions == null || !actions.contains(action)) {
            register(receiver, action);
        }
    }

    /**
     * Does nothing for a receiver that is not registered.
     */
    public static void unregister(BroadcastReceiver receiver, String action) {
        // The action argument is not consulted: the receiver's whole entry is dropped, and
        // LocalBroadcastManager removes it from every action it was registered for.
        if (registered.remove(receiver) != null) {
            manager().unregisterReceiver(receiver);
        }
    }

    /**
     * Only receivers registered for the exact action string "update_folders" or "update_user_info"
     * hear these two sends.
     */
    public static void updateFolders() {
        manager().sendBroadcast(new Intent("update_folders"));
    }

    public static void updateUserInfo() {
        manager().sendBroadcast(new Intent("update_user_info"));
    }
}
