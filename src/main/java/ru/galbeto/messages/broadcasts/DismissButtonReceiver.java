package ru.galbeto.messages.broadcasts;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.galbeto.messages.app.HTTP;

/**
 * "Dismiss" button handler. Easy.
 */
public class DismissButtonReceiver extends BroadcastReceiver{

	/**
	 *  This KEYS passed with INTENT extras when "dissmiss" button pressed
	 */
	
	//notification ID AND tag to dissmiss()
	public static String KEY_NOTIFICATION_ID = "notificationId";
	public static String KEY_NOTIFICATION_TAG = "notificationTag";
	
	// should we notify server about dismiss button pressed?
	public static String KEY_NOTIFY_SERVER = "notifyServer";	
	public static String KEY_DUMMY_ACTION = "DISMISS";	

    @Override
    public void onReceive(Context context, Intent intent) {
	
    	// A missing id extra falls back to 0.
    	int notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, 0);	
    	String tag = intent.getStringExtra(KEY_NOTIFICATION_TAG);
    	
    	Boolean notifyServer = intent.getBooleanExtra(KEY_NOTIFY_SERVER, false);
    	
    	// The server call runs before the notification is cancelled, on the receiver's thread.
    	if (notifyServer == true)
    		new HTTP().sendDummyAction(KEY_DUMMY_ACTION);
    	
    	NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// The tag and id must both match the values used when the notification was posted; a
    	// missing tag extra gives null, which only matches an untagged notification.
    	notificationManager.cancel(tag, notificationId);		
    }
}
