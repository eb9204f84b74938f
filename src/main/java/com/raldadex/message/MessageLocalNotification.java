/*
 * Schedules local notifications with AlarmManager and records each one in the "pe_local_message"
 * preferences so it can be rebuilt or cancelled later. registerNotification sets a broadcast to
 * PEReceiver after a delay in seconds and saves the alarm id, the fire time in ms and the payload
 * under the id. reRegister reads the saved entries back, reschedules pending ones and cancels
 * expired ones, and cancelNotification drops the alarm and its entry together. showNotification
 * skips the alarm and broadcasts an FCM-style receive intent at once.
 */
package com.raldadex.message;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.raldadex.PEReceiver;
import com.raldadex.message.model.MessageLocalData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class MessageLocalNotification {
    /**
     * Preferences file holding one JSON entry per alarm id.
     */
    private static final String KEY_LOCAL_MESSAGE = "pe_local_message";
    /**
     * cancelNotification rebuilds an intent with this action so that its PendingIntent matches the
     * one registerNotification created.
     */
    public static final String ACTION_LOCAL_MESSAGE = "com.raldadex.message.local";

    /**
     * Shows msg at once as an FCM-style receive broadcast sent explicitly to the Firebase
     * receiver; "message" is the key MessageService checks for.
     */
    public static void showNotification(Context context, int fcmMessageId, String msg) {
        Intent intent = new Intent(context, FirebaseInstanceIdReceiver.class);
        intent.setAction(MessageNotification.ACTION_REMOTE_MESSAGE_RECEIVE);
        intent.putExtra("from", "local_" + fcmMessageId);
        intent.putExtra("collapse_key", context.getPackageName());
        intent.putExtra("message", msg);
        // Joining the id with the current time keeps each call distinct: id 7 at time 1000 gives
        // "7_1000".
        intent.putExtra("google.message_id", String.format("%d_%d", fcmMessageId, System.currentTimeMillis()));

        context.sendBroadcast(intent);
    }

    /**
     * alarmId doubles as the request code, so registering an id again updates that PendingIntent
     * through FLAG_UPDATE_CURRENT and replaces its alarm rather than adding a second one.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void registerNotification(Context context, int alarmId, long delayTime, String moreData) {
        Intent intent = new Intent(context, PEReceiver.class);
        intent.setAction(ACTION_LOCAL_MESSAGE);
        intent.putExtra("alarm_id", alarmId);
        intent.putExtra("message", moreData);

        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent =  PendingIntent.getBroadcast(context, alarmId, intent, flag);
        AlarmManager alarmManager =  (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // delayTime is in seconds: 60 fires at now plus 60000 ms of wall-clock time.
        long firetime = System.currentTimeMillis() + (delayTime * 1000);
        try {
            // setExactAndAllowWhileIdle exists from M on; from S, exact alarms need
            // canScheduleExactAlarms to pass, otherwise the inexact set is used.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                alarmManager.set(AlarmManager.RTC_WAKEUP, firetime, pendingIntent);
                Log.i("PE", "registerNotification set");
            } else{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				{
					if(alarmManager.canScheduleExactAlarms())
					{
						alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firetime, pendingIntent);
						Log.i("PE", "registerNotification setExactAndAllowWhileIdle1");
					}
					else
					{
						alarmManager.set(AlarmManager.RTC_WAKEUP, firetime, pendingIntent);
                                                Log.i("PE", "registerNotification set");
					}				
				}
				else
				{
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firetime, pendingIntent);
                                        Log.i("PE", "registerNotification setExactAndAllowWhileIdle2");
				}	
			}    
        }catch (Exception e){
            // Any scheduling failure falls back to the inexact set.
            Log.w("PE", "Local Message register error : " + e.getMessage());
            alarmManager.set(AlarmManager.RTC_WAKEUP, firetime, pendingIntent);
            Log.i("PE", "registerNotification set");
        } finally {
            // Runs in finally, so the entry is saved whichever branch ran, even when the fallback
            // set throws; the stored fire time is what reRegister reads back.
            save(context, alarmId, firetime, moreData);
        }
    }
        

    /**
     * Looks up the PendingIntent for alarmId without creating one (FLAG_NO_CREATE) and cancels its
     * alarm. It then drops the saved entry, so reRegister will not schedule this id again.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void cancelNotification(Context context, int alarmId){
        // Matches registerNotification by component, action and request code; extras do not count
        // in PendingIntent matching, so none are set here.
        Intent intent = new Intent(context, PEReceiver.class);
        intent.setAction(ACTION_LOCAL_MESSAGE);
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent =  PendingIntent.getBroadcast(context, alarmId, intent, flag);
        // null when no PendingIntent exists for this id; the saved entry is still removed below.
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        }
        Log.i("PE", String.format("Local push cancel, pushId : %d", alarmId));
        remove(context, alarmId);
    }

    /**
     * Alive time is the saved fire time in ms. At now plus 90500 the delay is 90500 ms, passed on
     * as 90 s, and registerNotification then overwrites the entry with the new fire time; a delay
     * of exactly 0 still registers.
     */
    public static void reRegister(Context context){
        List<MessageLocalData> messageLocalDataList = getSaveList(context);
        for (MessageLocalData data : messageLocalDataList){
            long delayTime = data.getAliveTime() - System.currentTimeMillis();
            if(delayTime < 0){
                cancelNotification(context, data.getAlarmId());
                continue;
            }
            // registerNotification expects the delay in seconds
            registerNotification(context, data.getAlarmId(),delayTime / 1000,  data.getJsonMessage());
        }
    }

    /**
     * Iterates a list built before any removal, so cancelNotification deleting entries does not
     * disturb the loop.
     */
    public static void cancelAllNotication(Context context){
        List<MessageLocalData> messageLocalDataList = getSaveList(context);
        for (MessageLocalData data : messageLocalDataList){
            cancelNotification(context, data.getAlarmId());
        }
    }

    /**
     * An empty JSON string writes nothing and leaves any earlier entry for this id in place; apply
     * writes asynchronously.
     */
    private static void save(Context context, int id, long aliveTime, String jsonMessage)
    {
        SharedPreferences pref = context.getSharedPreferences(KEY_LOCAL_MESSAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        MessageLocalData data = new MessageLocalData(id, aliveTime, jsonMessage);

        String jsonStr = data.toJson();
        if (!TextUtils.isEmpty(jsonStr))
        {
            editor.putString(Integer.toString(id), jsonStr);
        }

        editor.apply();
    }

    private static void remove(Context context, int id)
    {
        SharedPreferences pref = context.getSharedPreferences(KEY_LOCAL_MESSAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(Integer.toString(id));
        edit.apply();
    }

    /**
     * Values are cast to String, as save writes only strings; entries that fromJson cannot read
     * come back null and are skipped, not removed.
     */
    private static List<MessageLocalData> getSaveList(Context context)
    {
        List<MessageLocalData> mlds = new ArrayList<>();
        SharedPreferences pref = context.getSharedPreferences(KEY_LOCAL_MESSAGE, Context.MODE_PRIVATE);
        Map<String, ?> entries = pref.getAll();
        for (String key : entries.keySet())
        {
            MessageLocalData mld = MessageLocalData.fromJson((String)entries.get(key));
            if (mld == null)
            {
                continue;
            }
            mlds.add(mld);
        }
        return mlds;
    }
}
