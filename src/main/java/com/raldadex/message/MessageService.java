/*
 * Receives FCM messages: with the app in the foreground it only passes the message on to the
 * default listener; otherwise data holding "message" or "message-1" is shown as a
 * MessageNotification, and failures are printed.
 */
package com.raldadex.message;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;

@SuppressWarnings("unused")
public class MessageService extends ListenerService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		if(MessageUtil.isAppRunning(this)) {
			super.onMessageReceived(remoteMessage);
			Log.w("PE", "Do not be notified while the app is running.");
			return;
		}

		if(remoteMessage.getData().containsKey("message") || remoteMessage.getData().containsKey("message-1")) {
		    try {
                new MessageNotification(this, remoteMessage).show();
            }catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
