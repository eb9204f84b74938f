/*
 * Turns an FCM RemoteMessage into a notification with a custom RemoteViews layout. The constructor
 * takes the message's bundle, wraps it in a MessageContainer that supplies every display setting,
 * and adds analytics keys. show removes any notification with the same tag, makes sure the channel
 * exists, and applies defaults, tap and dismiss intents and flags to one builder. It then builds
 * the views on a worker thread, because the Glide image loads there block, and posts notify back
 * to the main looper. The tap and dismiss PendingIntents each get a fresh request code from
 * MessageUtil.
 */
package com.raldadex.message;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.raldadex.message.model.MessageContainer;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class MessageNotification {

    private static final String CHANNEL_ID = "nps_notify";
    /**
     * Public so MessageLocalNotification can send local messages with the same receive action.
     */
    public static final String ACTION_REMOTE_MESSAGE_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_REMOTE_MESSAGE_DISMISS = "com.google.firebase.messaging.NOTIFICATION_DISMISS";
    public static final String ACTION_REMOTE_MESSAGE_OPEN = "com.google.firebase.messaging.NOTIFICATION_OPEN";
    private final Context mContext;
    private final MessageContainer mMessageContainer;
    /**
     * Raw message bundle; the MessageContainer is built from it and setFcmDefaultParam adds
     * analytics keys to it.
     */
    private final Bundle mBundle;

    /**
     * Throws JSONException, which MessageService catches; analytics keys are added only when the
     * bundle has "send_id".
     */
    MessageNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage) throws JSONException {
        mContext = context;
        mBundle = MessageUtil.getMessageBundle(remoteMessage);
        mMessageContainer = new MessageContainer(context, mBundle);
        MessageUtil.setFcmDefaultParam(mBundle);
    }

    /**
     * The tag is "<package>:<container tag>" with id 0, so a later message with the same container
     * tag replaces this one; cancelling first clears the old entry before the new one is posted.
     */
    @SuppressLint("BuildNotifyMissingChannel")
    void show(){
        final NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final  String tag = mContext.getPackageName()+":"+mMessageContainer.getTag();
        if(notificationManager == null) return;
        notificationManager.cancel(tag,0);
        // Channels exist only from O on; the builder names the channel either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setChannel(notificationManager, CHANNEL_ID);
        }

        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext, CHANNEL_ID);
        setNotifyDefaults(notificationBuilder);
        setContentIntent(notificationBuilder);
        setDeleteIntent(notificationBuilder);
        setNotifyConfigure(notificationBuilder);

        // Glide's submit().get() blocks, so the views are built on a worker thread and notify is
        // posted back to the main looper. When an image fails, the failure is logged and the
        // notification is shown with what the builder holds so far.
        new Thread(()-> {
            try {
                final Notification notification = setNotifyView(notificationBuilder);
                new Handler(Looper.getMainLooper()).post(() -> notificationManager.notify(tag, 0, notification));
            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> notificationManager.notify(tag, 0, notificationBuilder.build()));
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void setChannel(NotificationManager notificationManager, String channelId){
        // An existing channel is left untouched, so its importance stays as first created.
        // Importance is priority + 3: the default priority 0 gives the default importance 3.
        if(notificationManager.getNotificationChannel(channelId) != null) return;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "Game",
                mMessageContainer.getPriority()+3);
        notificationChannel.enableVibration(true);
        // VISIBILITY_SECRET keeps these notifications off a secure lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Each test is true only when that bit is already in the defaults: with 3 (sound and vibrate)
     * both the sound and the vibration pattern are set, with 4 (lights) neither is, and -1 (all)
     * passes both.
     */
    private void setNotifyDefaults(NotificationCompat.Builder builder){
        builder.setDefaults(mMessageContainer.getDefaults());
        if((mMessageContainer.getDefaults() | Notification.DEFAULT_SOUND) == mMessageContainer.getDefaults()){
            builder.setSound(mMessageContainer.getSound());
        }

        if((mMessageContainer.getDefaults() | Notification.DEFAULT_VIBRATE) == mMessageContainer.getDefaults()){
            builder.setVibrate(mMessageContainer.getVibrates());
        }
    }

    private void setContentIntent(NotificationCompat.Builder notificationBuilder){
        Intent targetIntent = createTargetIntent();

        // Without a target intent the notification gets no tap action.
        if (targetIntent == null) return;
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetIntent.putExtras(mMessageContainer.paramsWithReservedKeysRemoved());
        if (mMessageContainer.shouldUploadMetrics()) {
            targetIntent.putExtra(
                    "gcm.n.analytics_data", mMessageContainer.paramsForAnalyticsIntent());
        }

        // A new request code per call keeps this PendingIntent from matching, and so reusing the
        // extras of, one made for an earlier notification; the helper adds FLAG_IMMUTABLE on M and
        // later.
        int requestCode = MessageUtil.generatePendingIntentRequestCode();
        int flags = MessageUtil.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(mContext, requestCode, targetIntent, flags);

        notificationBuilder.setContentIntent(pendingIntent);
    }

    /**
     * Picks the first that applies: the click action aimed at this package, the link as a VIEW
     * intent, or the launcher intent, which is null when the package has no launcher activity.
     */
    private Intent createTargetIntent() {
        String action = mMessageContainer.getClickAction();
        if (!TextUtils.isEmpty(action)) {
            // If an action is provided, fire an intent with that action targeting our package.
            return new Intent(action).setPackage(mContext.getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Uri link = mMessageContainer.getLink();
        if (link != null) {
            // If a link is set, open it up in a VIEW intent.
            return new Intent(Intent.ACTION_VIEW).setData(link);
        }

        return mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
    }

    /**
     * Dismissal is reported only when metrics upload is on: the analytics extras ride inside
     * "wrapped_intent" of a MESSAGING_EVENT broadcast aimed at the Firebase receiver by class
     * name.
     */
    private void setDeleteIntent(NotificationCompat.Builder notificationBuilder){
        Intent intent =
                new Intent(ACTION_REMOTE_MESSAGE_DISMISS)
                        .putExtras(mMessageContainer.paramsForAnalyticsIntent());

        if (!mMessageContainer.shouldUploadMetrics()) {
            return;
        }

        int requestCode = MessageUtil.generatePendingIntentRequestCode();
        int flags = MessageUtil.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        mContext,
                        requestCode,
                        new Intent(FCM_INSTANCE_ACTION)
                                .setComponent(new ComponentName(mContext, "com.google.firebase.iid.FirebaseInstanceIdReceiver"))
                                .putExtra("wrapped_intent", intent),
                        flags);
        notificationBuilder.setDeleteIntent(pendingIntent);
    }

    /**
     * From O on, the channel's importance, not this priority, controls how the notification
     * interrupts; both come from the same container value.
     */
    private void setNotifyConfigure(NotificationCompat.Builder notificationBuilder){
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setOngoing(mMessageContainer.isOnGoing());
        notificationBuilder.setAutoCancel(mMessageContainer.isAutoCancel());
        notificationBuilder.setOnlyAlertOnce(mMessageContainer.isOnlyAlertOnce());
        notificationBuilder.setPriority(mMessageContainer.getPriority());
    }

    /**
     * Throws when a Glide load fails or the thread is interrupted, after which show posts the
     * builder as it stands at that point.
     */
    private Notification setNotifyView(NotificationCompat.Builder notificationBuilder)
            throws ExecutionException, InterruptedException {

        if (!TextUtils.isEmpty(mMessageContainer.getTitle())) {
            notificationBuilder.setTicker(mMessageContainer.getTitle());
            notificationBuilder.setContentTitle(mMessageContainer.getTitle());
        }
        if (!TextUtils.isEmpty(mMessageContainer.getBody()))
            notificationBuilder.setContentText(mMessageContainer.getBody());

        notificationBuilder.setSmallIcon(mMessageContainer.getSmallIcon());
        // getLargeIcon is a drawable resource id, decoded here to a bitmap.
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mMessageContainer.getLargeIcon()));

        // Collapsed custom view; getRemoteView may block on Glide for the background and the icon.
        notificationBuilder.setContent(getRemoteView());

        // Without an image there is no expanded view.
        if(TextUtils.isEmpty(mMessageContainer.getImage())) {
            return notificationBuilder.build();
        }

        // A second getRemoteView call repeats the background and icon loads; only this copy gets
        // the picture and makes its view visible.
        RemoteViews bigRemoteViews = getRemoteView();
        bigRemoteViews.setImageViewBitmap(
                R.id.pe_iv_picture,
                GlideApp.with(mContext).asBitmap().load(mMessageContainer.getImage()).submit().get());
        bigRemoteViews.setViewVisibility(R.id.pe_iv_picture, View.VISIBLE);
        notificationBuilder.setCustomBigContentView(bigRemoteViews);

        return notificationBuilder.build();
    }

    private RemoteViews getRemoteView(int layout)
    {
        return new RemoteViews(mContext.getPackageName(), layout);
    }

    @SuppressLint("DiscouragedApi")
    private RemoteViews getRemoteView() throws ExecutionException, InterruptedException {

        RemoteViews remoteViews = getRemoteView(R.layout.pe_notification);

        // A value starting with "http" (https included) is loaded with Glide; otherwise it is
        // taken as a drawable name, and when getIdentifier finds none (0) a solid color bitmap is
        // used.
        if(mMessageContainer.getNotifyBg().startsWith("http"))
        {
            remoteViews.setImageViewBitmap(
                    R.id.pe_iv_background,
                    GlideApp.with(mContext).asBitmap().load(mMessageContainer.getNotifyBg()).submit().get());
        }
        else
        {
            int resID = mContext.getResources().getIdentifier(mMessageContainer.getNotifyBg(), "drawable", mContext.getPackageName());
            if (resID != 0) {
                remoteViews.setImageViewResource(R.id.pe_iv_background, resID);
            }
            else
            {
                // A color of 0 gives a null bitmap.
                remoteViews.setImageViewBitmap(
                        R.id.pe_iv_background,
                        MessageUtil.convertColorToBitmap(mMessageContainer.getNotifyBgColor()));
            }
        }

        // 64 dp in pixels, e.g. 192 at density 3.0; URL icons are loaded at this size.
        int pixels = MessageUtil.convertDpToPixel(mContext, 64);

        // The literal string "null" hides the icon; an empty or non-URL value falls back to the
        // large icon resource.
        if("null".equals(mMessageContainer.getIcon()))
        {
            remoteViews.setViewVisibility(R.id.pe_iv_icon, View.GONE);
        }
        else if(!TextUtils.isEmpty(mMessageContainer.getIcon()) && mMessageContainer.getIcon().startsWith("http"))
        {
            remoteViews.setImageViewBitmap(
                    R.id.pe_iv_icon,
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(mMessageContainer.getIcon())
                            .submit(pixels, pixels)
                            .get());
        }
        else
        {
            remoteViews.setImageViewResource(R.id.pe_iv_icon, mMessageContainer.getLargeIcon());
        }

        // INVISIBLE keeps the title's space in the layout, whereas an empty body below uses GONE
        // and gives its space up.
        if(TextUtils.isEmpty(mMessageContainer.getTitle()))
        {
            remoteViews.setViewVisibility(R.id.pe_tv_title, View.INVISIBLE);
        }
        else
        {
            remoteViews.setTextViewText(R.id.pe_tv_title, mMessageContainer.getTitle());
            remoteViews.setTextColor(R.id.pe_tv_title, mMessageContainer.getTitleColor());
        }

        if(TextUtils.isEmpty(mMessageContainer.getBody()))
        {
            remoteViews.setViewVisibility(R.id.pe_tv_content, View.GONE);
        }
        else
        {
            remoteViews.setTextViewText(R.id.pe_tv_content, mMessageContainer.getBody());
            remoteViews.setTextColor(R.id.pe_tv_content, mMessageContainer.getBodyColor());
        }

        // Set the time shown by the date view to the current time
        remoteViews.setLong(R.id.pe_tv_date, "setTime", System.currentTimeMillis());
        // The date shares the body color.
        remoteViews.setTextColor(R.id.pe_tv_date, mMessageContainer.getBodyColor());

        return remoteViews;

    }

    /**
     * Wrapper action for the dismiss broadcast in setDeleteIntent.
     */
    private static final String FCM_INSTANCE_ACTION = "com.google.firebase.MESSAGING_EVENT";

    /**
     * Prefers the internal Firebase receiver class, then the public one; returns null when neither
     * can be loaded.
     */
    private Class<?> getReceiverClass() {
        try {
            return Class.forName("com.google.firebase.iid.FirebaseInstanceIdInternalReceiver");
        } catch (ClassNotFoundException ignored) {
            // Fall back to the other receiver.
        }
        try {
            return Class.forName("com.google.firebase.iid.FirebaseInstanceIdReceiver");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
