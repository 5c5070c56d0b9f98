/*
 * Stand-in for Firebase's FirebaseMessagingService (no registry serves Firebase). The host hands a
 * push message over the way Firebase does: it starts the service with an intent whose extras are
 * the message's data (and its id under RemoteMessage.KEY_MESSAGE_ID); onMessageReceived gets it on
 * a worker thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Any intent with extras counts as a message here; Firebase acts only on its own message
        // actions.
        if (intent == null || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final RemoteMessage message = new RemoteMessage(intent.getExtras());
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(message);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
