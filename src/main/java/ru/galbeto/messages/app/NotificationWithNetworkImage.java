/*
 * Builds and posts a message notification that opens MainActivity for the sender. doInBackground
 * reads the message and sender fields from the bundle, prepares the builder and pending intent,
 * and downloads the sender picture. onPostExecute runs after it on the UI thread. It scales and
 * rounds the picture into the large icon, then posts the notification. NM, bm and mBuilder carry
 * state between the two steps, and AsyncTask guarantees that order.
 */
package ru.galbeto.messages.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import ru.galbeto.messages.MainActivity;
import ru.galbeto.messages.R;
import ru.galbeto.messages.util.ImageHelper;

/**
 * Строитель кастомного уведомления, подклассом является AsyncTask потому
 * что нужно асинхронно загружать изображение для большой иконки уведомления
 */

public class NotificationWithNetworkImage extends AsyncTask<Bundle, Void, Integer> {
    Context mContext;
    private NotificationManager NM;
    private Bitmap bm;
    private NotificationCompat.Builder mBuilder;

    public NotificationWithNetworkImage(Context context) {
        this.mContext = context;
    }

    @Override
    protected Integer doInBackground(Bundle... values) {
        // Only the first bundle is used; any further bundles passed to execute are ignored.
        Bundle bundle = values[0];

        Log.d("unread", "doInBackground: " + bundle.getString("msg"));
        String message = bundle.getString("msg");
        final String senderName = bundle.getString("sender_name");
        String senderPic = bundle.getString("sender_pic");
        String senderOid = bundle.getString("sender_oid");

        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        notificationIntent.putExtra("contactOid", senderOid);
        notificationIntent.putExtra("source", "NOTIFICATION");
        // FLAG_ONE_SHOT makes the pending intent usable once, and the contactOid and source extras
        // tell MainActivity which conversation to open.
        PendingIntent pintent = PendingIntent.getActivity(mContext, 0 , notificationIntent,PendingIntent.FLAG_ONE_SHOT);
        NM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_message_reply_white_24dp)
                        .setContentIntent(pintent)
                        .setContentTitle(senderName)
                        .setContentText(message);
        NotificationCompat.InboxStyle notiStyle = new NotificationCompat.InboxStyle();
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // The inbox style gets a single line, the message text, below the sender's name as its
        // expanded title.
        String[] events = { message };
        notiStyle.setBigContentTitle(senderName);
        for (int i = 0; i < events.length; i++){
            notiStyle.addLine(events[i]);
        }
        mBuilder.setStyle(notiStyle);

        String url = senderPic;
        // A failed download leaves bm null, and onPostExecute then skips the large icon.
        bm = this.getBitmapFromURL(url);
        Log.d("unseen", "HEY");


        return 1;
    }

    @Override
    protected void onPostExecute(Integer value) {
        // The sender picture may fail to load; show the notification without a large icon then
        if (bm != null) {
            Resources res = mContext.getResources();
            int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            // Scales the picture to the system's large-icon size without filtering before the
            // rounding step.
            bm = Bitmap.createScaledBitmap(bm, width, height, false);

            ImageHelper ih = new ImageHelper();
            bm = ih.getRoundedCornerBitmap(bm, width);

            mBuilder.setLargeIcon(bm);
        }
        // The fixed id 0 means each new notification replaces the one shown before it.
        NM.notify(0, mBuilder.build());
    }

    /**
     * Returns null on any IOException, including a malformed or null URL, and also when
     * BitmapFactory cannot decode the stream.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            java.net.URL url = new java.net.URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bm =BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bm;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
