/*
 * Routes each Firebase data message by its "type" entry to one of six handlers; a message without
 * a type is logged and dropped, and an unknown type does nothing. Chat-message and profile-view
 * pushes build a high-priority notification, then post it from the main thread once Glide has
 * loaded the person's picture, which becomes a circular large icon. If the picture fails to load,
 * the notification is posted without an icon. Each notification is identified by a tag plus the
 * person's oid, so a newer push from the same person replaces the earlier one. Sound and vibration
 * follow AppController settings, and the other types send broadcasts, a ping, a sound or a cache
 * update.
 */
package ru.galbeto.messages.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.MainActivity;
import ru.galbeto.messages.R;
import ru.galbeto.messages.broadcasts.DismissButtonReceiver;
import ru.galbeto.messages.model.User;
import ru.galbeto.messages.ui.GlideCircleTransform;
import ru.galbeto.messages.util.CacheStorage;

/**
 * Receives FCM data messages and dispatches on the "type" key. Notifications are posted once the
 * sender picture has loaded, or without it when it fails to load.
 */
public class PushNotification extends FirebaseMessagingService {

    /**
     * Android creates the service through this no-argument constructor.
     */
    public PushNotification() {
        super();
    }

    /**
     * Called for every incoming data message; getData holds the payload's string keys and values,
     * which the handlers below read by name.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Map message = remoteMessage.getData();
        Log.d("unseen", "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d("unseen", "FCM Data Message: " + remoteMessage.getData().toString());

        String messageType = "";
        // Only "type" is checked up front; the handlers read their other keys themselves.
        if (message.get("type") != null) {
            messageType = message.get("type").toString();
        } else {
            Log.e("unseen", "Message type isn't set");
            return;
        }

        // A "message" push shows the notification and then broadcasts folder and user-row
        // refreshes. A "user_views" push refreshes only the user row after its notification.
        switch (messageType) {
            case "message":
                showMessageNotification(message);
                syncFolders();
                syncUserRow();
                break;
            case "ping":
                ping();
                break;
            case "user_views":
                showUserViewNotification(message);
                syncUserRow();
                break;
            case "sync_user_row":
                syncUserRow();
                break;
            case "sound":
                playSound();
                break;
            case "sync_messages_read_status":
                syncMessagesReadStatus(message);
                break;
            default:
                break;
        }
    }

    /**
     * Reads sender_oid, sender_id, sender_pic, sender_name and an optional msg. A missing key or a
     * non-numeric id throws inside the try and is only logged, so no broadcast, notification or
     * badge update follows.
     */
    private void showMessageNotification(Map message) {
        Context mContext = getApplicationContext();
        Resources res = mContext.getResources();
        // Large-icon size in pixels from the platform dimensions, used to rescale the 80x80 bitmap
        // that Glide returns.
        final int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        final int largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        try {
            final Integer senderOid = Integer.parseInt(message.get("sender_oid").toString());
            final Integer senderId = Integer.parseInt(message.get("sender_id").toString());

            // When this sender's chat is already open, return before the contact broadcast, the
            // notification and the badge request.
            if (senderOid.equals(AppController.currentOpenChatOid)) {
                Log.d("unseen", "no need to show we are in conversation with this oid");
                return;
            }

            // Tells in-app receivers of "update_contacts" which contact got a new message.
            Intent intent = new Intent("update_contacts");
            intent.putExtra("contactOid", senderOid);
            LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(intent);

            final String senderPic = message.get("sender_pic").toString();
            final String senderName = message.get("sender_name").toString();
            // msg stays empty when the key is absent, so the notification then shows only the
            // sender name.
            String msg = "";
            if (message.containsKey("msg")) {
                msg = message.get("msg").toString();
            }

            Intent resultIntent = new Intent(mContext, MainActivity.class);
            // The millisecond timestamp in the action makes every intent distinct, so
            // PendingIntent matching never hands back an older intent carrying stale extras.
            resultIntent.setAction("open_" + Long.toString(System.currentTimeMillis()));
            resultIntent.putExtra("contactOid", senderOid);
            resultIntent.putExtra("contactId", senderId);
            resultIntent.putExtra("source", "NOTIFICATION");

            Intent dismissIntent = new Intent(mContext, DismissButtonReceiver.class);
            dismissIntent.setAction("dismiss_" + Long.toString(System.currentTimeMillis()));
            dismissIntent.putExtra("notificationId", senderOid);
            dismissIntent.putExtra("notificationTag", "NOTIFICATION");
            // Every dismiss intent uses request code 0; the timestamped action keeps them from
            // matching one another, and FLAG_UPDATE_CURRENT refreshes the extras of a match.
            PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The sender oid is both the request code here and the notification id, so each sender
            // gets its own tap target.
            final PendingIntent pendingIntent = PendingIntent.getActivity(mContext, senderOid, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationManager NM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android O and later the channel, not the builder, decides the sound, so one
            // channel exists for each sound setting.
            final String CHAN_ID = (AppController.sound()) ? "messages_sound" : "messages_nosound";

            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHAN_ID)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.ic_message_reply_white_24dp)
                    .setContentTitle(senderName)
                    .setContentText(msg);

            // Lock-screen visibility exists from Lollipop on; public shows the full content there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            mBuilder.addAction(R.drawable.ic_close_grey600_24dp, "Закрыть", pendingIntentDismiss);
            mBuilder.addAction(R.drawable.ic_check_grey600_24dp, "Открыть", pendingIntent);

            // The pattern alternates off and on times in milliseconds: {500, 500} waits 500 ms,
            // then vibrates 500 ms. {0} has only a zero delay and no vibrate segment, so nothing
            // vibrates.
            if (AppController.vibrate()) {
                /**
                 * Vibrate an arbitrary pattern
                 */
                long[] pattern = {500, 500};
                mBuilder.setVibrate(pattern);
            } else {
                long[] pattern = {0};
                mBuilder.setVibrate(pattern);
            }

            /**
             * Play the default notification sound
             */

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && AppController.sound()) {
                // The builder sound only takes effect before Android O, where no channel controls
                // it.
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(soundUri);
            }

            // An inbox style with one line holding the message text, so the expanded view repeats
            // the sender name with the message.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            String[] events = new String[1];
            events[0] = msg;
            inboxStyle.setBigContentTitle(senderName);
            for (String strEvent : events) {
                inboxStyle.addLine(strEvent);
            }
            mBuilder.setStyle(inboxStyle);

            // Glide requests are started on the main thread, so the load is posted to a
            // main-looper Handler. The builder, intents and manager are captured as finals for
            // that later run.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("unseen", "FCM glide download started");
                    // Loads the picture at 80x80 cropped to a circle. Both callbacks set the tap
                    // intent and post under tag "NOTIFICATION" with the sender oid, so the two
                    // outcomes differ only in the large icon.
                    Glide.with(mContext).load(senderPic)
                            .asBitmap()
                            .transform(new GlideCircleTransform(mContext))
                            .into(new SimpleTarget<Bitmap>(80, 80) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {

                                    // Stretches the 80x80 circle to the platform large-icon width
                                    // and height; filter false means unsmoothed scaling.
                                    Bitmap resizeBitmap = Bitmap.createScaledBitmap(resource, largeIconWidth, largeIconHeight, false);
                                    mBuilder.setContentIntent(pendingIntent);
                                    mBuilder.setLargeIcon(resizeBitmap);
                                    NM.notify("NOTIFICATION", senderOid, mBuilder.build());
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    mBuilder.setContentIntent(pendingIntent);
                                    NM.notify("NOTIFICATION", senderOid, mBuilder.build());
                                }
                            });
                }

            });

            // Runs alongside the image load and fetches the user's info to set the launcher badge
            // to the unread count; onError ignores failures.
            new HTTP().getUserInfo(this.getApplicationContext(), new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {

                    try {
                        JSONObject objectJSON = result.getJSONObject("object");
                        User user = new User(objectJSON);
                        if (user.getUnreadMessages() != null) {
                            // The unread count arrives as a string, for example "5", which sets
                            // the badge to 5.
                            int unreadMessages = Integer.parseInt(user.getUnreadMessages());

                            try {
                                // Launchers without badge support throw here; that is logged, and
                                // the notification is unaffected.
                                ShortcutBadger.applyCountOrThrow(AppController.appContext, unreadMessages);
                                Log.d("unseen", "badge: " + unreadMessages);
                            } catch (ShortcutBadgeException e) {
                                Log.d("unseen", "i'm not able to set badge: " + unreadMessages);
                            }

                        } else {
                            Log.e("unseen", "getUnreadMessages() is null!");
                        }
                    } catch (JSONException e) {
                        Log.d("unseen", "failed user info()");
                    }

                }

                @Override
                public void onError(String result) {

                }
            });



        } catch (Exception e) {
            // Reached by a missing key (toString on null) or a failed parse of either id.
            Log.d("unseen", "Failed FCM message format");
        }
    }

    /**
     * Posts a profile-view notification only when that setting is on. It needs user_oid,
     * user_name, user_pic and message, and it is built the same way as the message notification,
     * but with its own channels, icon, source extra and tag.
     */
    private void showUserViewNotification(Map message) {

        if (!AppController.isUserViewNotify()) {
            return;
        }

        Context mContext = getApplicationContext();
        Resources res = mContext.getResources();
        final int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        final int largeIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        final Integer userOid = Integer.parseInt(message.get("user_oid").toString());
        final String userName = message.get("user_name").toString();
        final String userPic = message.get("user_pic").toString();
        // Unlike msg in the message handler, this text is required.
        final String msg = message.get("message").toString();

        Intent resultIntent = new Intent(mContext, MainActivity.class);
        resultIntent.setAction("open_" + Long.toString(System.currentTimeMillis()));
        resultIntent.putExtra("contactOid", userOid);
        // The source value lets MainActivity tell a profile-view tap from a message tap.
        resultIntent.putExtra("source", "NOTIFICATION_USER_VIEW");

        Intent dismissIntent = new Intent(mContext, DismissButtonReceiver.class);
        dismissIntent.setAction("dismiss_" + Long.toString(System.currentTimeMillis()));
        dismissIntent.putExtra(DismissButtonReceiver.KEY_NOTIFICATION_ID, userOid);
        dismissIntent.putExtra(DismissButtonReceiver.KEY_NOTIFICATION_TAG, "NOTIFICATION_USER_VIEW");
        // Only this dismiss intent sets the notify-server flag for DismissButtonReceiver; the
        // message dismiss intent leaves it out.
        dismissIntent.putExtra(DismissButtonReceiver.KEY_NOTIFY_SERVER, true);

        PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(mContext, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final PendingIntent pendingIntent = PendingIntent.getActivity(mContext, userOid, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager NM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Separate "views" channels let the system settings treat profile-view alerts apart from
        // message alerts.
        final String CHAN_ID = (AppController.sound()) ? "views_sound" : "views_nosound";

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHAN_ID)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_genders_white)
                .setContentTitle(userName)
                .setContentText(msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        mBuilder.addAction(R.drawable.ic_close_grey600_24dp, "Закрыть", pendingIntentDismiss);
        mBuilder.addAction(R.drawable.ic_check_grey600_24dp, "Смотреть", pendingIntent);

        if (AppController.vibrate()) {
            /**
             * Vibrate an arbitrary pattern
             */
            long[] pattern = {500, 500};
            mBuilder.setVibrate(pattern);
        } else {
            long[] pattern = {0};
            mBuilder.setVibrate(pattern);
        }

        /**
         * Play the default notification sound
         */

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && AppController.sound()) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(soundUri);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        String[] events = new String[1];
        events[0] = msg;
        inboxStyle.setBigContentTitle(userName);
        for (String strEvent : events) {
            inboxStyle.addLine(strEvent);
        }
        mBuilder.setStyle(inboxStyle);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("unseen", "FCM glide download started");
                Glide.with(mContext).load(userPic)
                        .asBitmap()
                        .transform(new GlideCircleTransform(mContext))
                        .into(new SimpleTarget<Bitmap>(80, 80) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {

                                Bitmap resizeBitmap = Bitmap.createScaledBitmap(resource, largeIconWidth, largeIconHeight, false);

                                mBuilder.setContentIntent(pendingIntent);
                                mBuilder.setLargeIcon(resizeBitmap);
                                // Notification identity is tag plus id, so the same oid under
                                // "NOTIFICATION" and "NOTIFICATION_USER_VIEW" gives two separate
                                // notifications.
                                NM.notify("NOTIFICATION_USER_VIEW", userOid, mBuilder.build());
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                mBuilder.setContentIntent(pendingIntent);
                                NM.notify("NOTIFICATION_USER_VIEW", userOid, mBuilder.build());
                            }
                        });
            }

        });

    }

    /**
     * Plays the default notification ringtone directly, without posting a notification; any
     * failure, including getRingtone returning null, is printed and ignored.
     */
    private void playSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The HTTP helper sends the reply to the ping.
     */
    private void ping() {
        new HTTP().ping();
    }

    /**
     * Requires numeric oid and msg_id entries and hands them to CacheStorage to update the cached
     * read status of that conversation.
     */
    private void syncMessagesReadStatus(Map message) {

        CacheStorage cacheStorage = new CacheStorage(this);
        Integer oid = Integer.parseInt(message.get("oid").toString());
        Long msgId = Long.parseLong(message.get("msg_id").toString());

        Log.d("unseen","sync oid: "+oid+ " msg_id: "+msgId);

        cacheStorage.syncMessagesReadStatus(oid, msgId);

    }


    /**
     * Sends the user-info broadcast through the Broadcast helper; it is used by the "message",
     * "user_views" and "sync_user_row" types.
     */
    private void syncUserRow() {
        Log.d("unseen", "sendBroadcast from syncUserRow()");
        Broadcast.updateUserInfo();
    }

    /**
     * Sends the folder-refresh broadcast through the Broadcast helper; only a chat message
     * triggers it.
     */
    private void syncFolders() {
        Log.d("unseen", "sendBroadcast from syncFolders()");
        Broadcast.updateFolders();
    }

}
