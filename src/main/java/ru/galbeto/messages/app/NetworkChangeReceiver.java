/*
 * Reacts to any broadcast it receives by checking the active network. It sends the local
 * "internet_connected" broadcast only when that network is mobile or Wi-Fi. With no active
 * network, or a network of another type, it sends nothing.
 */
package ru.galbeto.messages.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Отследить возможность подключения к сети можно в активности пользователя
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

            int[] connectionTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        try {
            // The break after a match means at most one broadcast goes out per received intent.
            for (int connectionType: connectionTypes) {
                // The active network is queried again for each type the loop checks.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.getType() == connectionType) {

                    Intent internetConnectedIntent = new Intent("internet_connected");
                    LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(internetConnectedIntent);
                    break;
                }
            }
        } catch (Exception exception) {
        }
    }
}
