/*
 * Opens a market link with whichever app handles ACTION_VIEW for that URI, started from the
 * activity passed in at construction.
 */
package ru.galbeto.messages.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Update application.
 * Open application page at market
 */
public class UpdateApp {


    private Activity activity;

    public UpdateApp(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null link does nothing. Any failure to start the view is rethrown as
     * ActivityNotFoundException, so callers handle one exception type.
     */
    public void updateNow(String marketLink) {

        if (marketLink != null) {
            Uri marketUri = Uri.parse(marketLink);
            try {
                Intent playIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                activity.startActivity(playIntent);
            } catch (Exception e) {
                throw new ActivityNotFoundException("No Play Market?");
            }
        }

    }
}
