/*
 * Handles three broadcast actions. After boot it calls MessageLocalNotification.reRegister. A
 * local-message broadcast shows its notification and then cancels by the same alarm id. A
 * remote-message broadcast without a "message_type" extra is filled with defaults and logged to
 * Firebase messaging analytics; remote broadcasts that carry "message_type", or have no extras,
 * are ignored here.
 */
package com.raldadex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.MessagingAnalytics;
import com.raldadex.message.MessageLocalNotification;
import com.raldadex.message.MessageNotification;
import com.raldadex.message.MessageUtil;

public class PEReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PE", String.format("receive action : %s", intent.getAction()));
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            MessageLocalNotification.reRegister(context);
        } else if (MessageLocalNotification.ACTION_LOCAL_MESSAGE.equals(intent.getAction())) {
            // A missing "alarm_id" extra falls back to 0 in both calls, so show and cancel use the
            // same id.
            MessageLocalNotification.showNotification(context, intent.getIntExtra("alarm_id", 0), intent.getStringExtra("message"));
            MessageLocalNotification.cancelNotification(context, intent.getIntExtra("alarm_id", 0));
        } else if (MessageNotification.ACTION_REMOTE_MESSAGE_RECEIVE.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String data = bundle.getString("message_type", null);

                if (data == null) {
                    boolean success = MessageUtil.setFcmDefaultParam(bundle);

                    if (!success) {
                        return;
                    }

                    // Logging goes ahead only if, after defaults are applied, the payload holds a
                    // "message" or a "message-1" key.
                    if (!bundle.containsKey("message") && !bundle.containsKey("message-1")) {
                        return;
                    }

                    // Intent.getExtras returns a copy, so the defaulted bundle must be written
                    // back for the analytics calls to see it.
                    intent.putExtras(bundle);
                    // Analytics exceptions are only printed, so they cannot break the receiver.
                    try {
                        MessagingAnalytics.logNotificationReceived(intent);
                        if (MessageUtil.isAppRunning(context)) {
                            MessagingAnalytics.logNotificationForeground(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
