/*
 * Static helpers for screen code: lock or unlock a DrawerLayout's side menu, flatten a JSON field
 * that may be a string or an array into one string, and turn HTML fragments into plain text with
 * line breaks.
 */
package ru.galbeto.messages.ui;

import android.support.v4.widget.DrawerLayout;
import android.util.Log;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class UiHelper
{
    /**
     * Блокирует выезжающее слева меню
     */
    public static void drawerLock(DrawerLayout drawerLayout)
    {
        Log.d("unseen", "drawerLock()");
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer closed and stops the user opening it by swipe;
        // drawerUnlock below restores normal opening.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public static void drawerUnlock(DrawerLayout drawerLayout)
    {
        Log.d("unseen", "drawerUnlock()");
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * A one-element array gives that element as plain text, while a longer array is joined with
     * newlines by JSONArray.join, which quotes string elements, so ["a","b"] gives "a" and "b"
     * each in quotes on its own line; an empty array gives an empty string, and a value that is
     * neither array nor String gives null.
     */
    public static String flatJSONArray(Object field) {
        String value = "";
        try {
            if (field instanceof JSONArray) {
                if (((JSONArray) field).length() == 1) {
                    value = ((JSONArray) field).getString(0);
                } else {
                    value = ((JSONArray) field).join("\n");
                }
            } else if (field instanceof String) {
                value = field.toString();
            } else {
                value = null;
            }
        } catch (JSONException e) {
        }
        return value;
    }

    public static String unescapeHtml4(String str)
    {
        // Break tags become newlines before entities are decoded, so an escaped &lt;br&gt; stays
        // literal text; the lazy match ends at the first '>', so "a<br />b &amp; c" becomes "a",
        // newline, "b & c".
        str = str.replaceAll("<br.*?>", "\n");
        return StringEscapeUtils.unescapeHtml4(str);
    }


}
