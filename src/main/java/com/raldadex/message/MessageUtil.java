/*
 * Static helpers used by the messaging classes for reaching and filling a message's bundle,
 * drawing and unit conversion, the foreground test and PendingIntent setup. The only state is the
 * request-code counter, which advances atomically so that concurrent callers get distinct codes.
 */
package com.raldadex.message;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageUtil {


    /**
     * Starts from uptime in ms cast to int, which may wrap to a negative value after about 24.8
     * days; only the starting point changes.
     */
    private static final AtomicInteger requestCodeProvider = new AtomicInteger((int) SystemClock.elapsedRealtime());

    /**
     * Returns the first Bundle-typed field declared on RemoteMessage itself, so edits to the
     * result reach the message; if reflection fails or finds none, the data map's strings are
     * copied into a new bundle.
     */
    static Bundle getMessageBundle(RemoteMessage msg)
    {
        try
        {
            for(Field f : RemoteMessage.class.getDeclaredFields()) {

                if (f.getType() == Bundle.class) {
                    f.setAccessible(true);
                    return (Bundle) f.get(msg);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        for(String k : msg.getData().keySet()) {
            bundle.putString(k, msg.getData().get(k));
        }
        return bundle;
    }

    /**
     * Without "send_id" nothing changes and false is returned. The timestamp is in seconds: a sent
     * time of 5500 ms gives "5", and when google.sent_time is absent or not a long, the current
     * time is used.
     */
    public static boolean setFcmDefaultParam(Bundle bundle)
    {
        if(bundle == null || !bundle.containsKey("send_id"))
        {
            return false;
        }

        bundle.putString("google.c.a.e", "1");
        bundle.putString("google.c.a.tc", "1");
        bundle.putString("google.c.a.ts", Long.toString(bundle.getLong("google.sent_time", System.currentTimeMillis()) / 1000));
        bundle.putString("google.c.a.c_id", bundle.getString("send_id"));

        return true;
    }

    /**
     * Falls back to the long prefix: "gcm.n.title" is retried as "gcm.notification.title".
     */
    public static String getGcmNotification(Bundle data, String key) {
        String result = data.getString(key);
        if (result == null) {
            result = data.getString(key.replace("gcm.n.", "gcm.notification."));
        }
        return result;
    }

    /**
     * Color 0 returns null; any other color becomes one opaque 1x1 RGB_565 pixel, with alpha
     * dropped.
     */
    static Bitmap convertColorToBitmap(int color)
    {
        if(color == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        bitmap.setPixel(0,0, Color.rgb(Color.red(color),  Color.green(color),  Color.blue(color)));
        return bitmap;
    }

    /**
     * The result is truncated: 64 dp at density 2.0 gives 128 px.
     */
    static int convertDpToPixel(Context context, int dp)
    {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * True only when the keyguard is not restricting input and this process is listed at
     * IMPORTANCE_FOREGROUND; a null list, a missing entry or any exception gives false.
     */
    public static boolean isAppRunning(Context context) {
        boolean isApp = false;

        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if(!keyguardManager.inKeyguardRestrictedInputMode()){
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
                if(runningAppProcesses == null) return false;
                for(ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                    if (appProcess.pid == android.os.Process.myPid()) {
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            isApp = true;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isApp;
    }

    /**
     * FLAG_ONE_SHOT becomes FLAG_ONE_SHOT | FLAG_IMMUTABLE on M and later.
     */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    public static int generatePendingIntentRequestCode() {
        return requestCodeProvider.incrementAndGet();
    }
}
