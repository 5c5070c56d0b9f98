/*
 * Activity with no screen of its own that cancels one notification and closes at once.
 * getDismissIntent builds a PendingIntent that, when fired from a notification, starts this
 * activity with the notification's tag and id as extras; onCreate reads them back, cancels that
 * notification and finishes.
 */
package ru.galbeto.messages.nonui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String NOTIFICATION_STRING = "NOTIFICATION_STRING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by tag and id together, so both must match what the notification was posted
        // with; a missing id extra reads as -1.
        mNotificationManager.cancel(getIntent().getStringExtra(NOTIFICATION_STRING),getIntent().getIntExtra(NOTIFICATION_ID, -1));

        finish();
    }



    public static PendingIntent getDismissIntent(Context context, int notificationId, String notificationString) {

        Intent dismissIntent = new Intent(context, NotificationActivity.class);
        dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dismissIntent.putExtra(NOTIFICATION_ID, notificationId);
        dismissIntent.putExtra(NOTIFICATION_STRING, notificationString);

        // The notification id doubles as the request code so each notification gets its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with the same id so the
        // new extras are the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent;
    }

}
