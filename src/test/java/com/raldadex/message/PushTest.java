/*
 * Runs the push path end to end under Robolectric. A Firebase broadcast or a local alarm leads to
 * MessageNotification, which posts a notification on channel nps_notify with custom title, body
 * and picture views while the app is in the background. A local HTTP server supplies the picture.
 * Helpers fake the background state, build Firebase intents and poll for the posted notification,
 * because loading runs off the main thread. Other tests cover scheduling, cancelling and rebooting
 * local alarms stored in pe_local_message, and the analytics keys PEReceiver adds.
 */
package com.raldadex.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.google.firebase.messaging.RemoteMessage;
import com.raldadex.PEReceiver;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * MessageLocalNotification keeps each pending local message in this store, keyed by its alarm
     * id as a string, as the contains checks show.
     */
    private final SharedPreferences saved = app.getSharedPreferences("pe_local_message", Context.MODE_PRIVATE);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 20 PNG; assertShown checks the width of 40 to prove that the downloaded picture
        // reached the expanded view.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, and json() reads the real one from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();

        // Android binds MessageService when Firebase asks for it.
        MessageService service = Robolectric.setupService(MessageService.class);
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Registering the bound service for the MESSAGING_EVENT intent means the Firebase
        // receiver's bind for that action is answered by this MessageService instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event,
                new ComponentName(app, MessageService.class), service.onBind(event));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        // IMPORTANCE_CACHED for this process marks the app as not in the foreground. Notifications
        // are posted only in that state; without it the service just logs, as the foreground test
        // checks.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private String json() {
        // Colours are ARGB hex with no hash sign, so FF112233 is read as 0xFF112233 in
        // assertShown. The image URL points at the local server.
        return "{\"tag\":\"t1\",\"title\":\"Big win\",\"body\":\"Come back\",\"titleColor\":\"FF112233\","
                + "\"bodyColor\":\"FF445566\",\"image\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/p.png\"}";
    }

    private Intent fcm(String... extras) {
        // Each call gets a fresh google.message_id from nanoTime, so two sends in one test are
        // distinct messages.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
                .putExtra("google.message_id", "m" + System.nanoTime());
        // Arguments alternate between key and value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Waits for the worker thread and the main looper until a notification is up. */
    private Notification awaitNotification(String tag) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds. Each round runs queued main-looper work
        // before scanning the active notifications, and null means none appeared.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                // Notifications are posted with id 0 and a tag made of the package name, a colon
                // and the message tag, so the message tag alone finds them.
                if (posted.getTag().equals("com.tortara.texasholdem.poker:" + tag)) {
                    assertEquals(0, posted.getId());
                    return posted.getNotification();
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void assertShown(Notification notification) {
        assertEquals("nps_notify", notification.getChannelId());
        // The RemoteViews are inflated into a throwaway parent so their text, colours and picture
        // can be read back.
        View content = notification.contentView.apply(app, new FrameLayout(app));
        TextView title = content.findViewById(R.id.pe_tv_title);
        assertEquals("Big win", title.getText().toString());
        assertEquals(0xFF112233, title.getCurrentTextColor());
        TextView body = content.findViewById(R.id.pe_tv_content);
        assertEquals("Come back", body.getText().toString());
        assertEquals(0xFF445566, body.getCurrentTextColor());
        // The picture is in the expanded bigContentView, not the collapsed view.
        ImageView picture = notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.pe_iv_picture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void remotePushIsShownInTheCustomView() throws Exception {
        inBackground();
        // The broadcast goes to Firebase's own receiver, which binds the MessageService registered
        // in setUp. The extra room=12 reappears as an extra of the tap intent.
        app.sendBroadcast(fcm("message", json(), "room", "12")
                .setComponent(new ComponentName(app, FirebaseInstanceIdReceiver.class)));
        Notification notification = awaitNotification("t1");
        assertShown(notification);
        // getSavedIntent reads the intent wrapped in the PendingIntent, which opens
        // PluginMainActivity and carries the push's extra parameters.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.tortara.games.casino.plugins.activity.PluginMainActivity", tap.getComponent().getClassName());
        assertEquals("12", tap.getStringExtra("room"));

        // The same message in parts gives the same notification.
        notifications.cancelAll();
        String whole = json();
        // Split at character 30 into message-1 and message-2, the JSON must give the same
        // notification, so the parts are joined in order before parsing.
        app.sendBroadcast(fcm("message-1", whole.substring(0, 30), "message-2", whole.substring(30))
                .setComponent(new ComponentName(app, FirebaseInstanceIdReceiver.class)));
        assertShown(awaitNotification("t1"));
    }

    @Test
    public void tapOpensTheClickActionThenTheLink() throws Exception {
        inBackground();
        new MessageNotification(app, new RemoteMessage(fcm("message",
                "{\"tag\":\"a\",\"title\":\"Shop\",\"body\":\"Sale\",\"priority\":0,\"clickAction\":\"OPEN_SHOP\",\"link\":\"https://tortara.example/shop\"}").getExtras())).show();
        // clickAction takes precedence over link: the tap sends that action, limited to this
        // package.
        Intent action = shadowOf(awaitNotification("a").contentIntent).getSavedIntent();
        assertEquals("OPEN_SHOP", action.getAction());
        assertEquals(app.getPackageName(), action.getPackage());
        // The first message makes the channel: default priority gives default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("nps_notify").getImportance());

        // Without clickAction the link is used, so the tap intent views the URL.
        new MessageNotification(app, new RemoteMessage(fcm("message",
                "{\"tag\":\"l\",\"title\":\"Shop\",\"body\":\"Sale\",\"link\":\"https://tortara.example/shop\"}").getExtras())).show();
        Intent link = shadowOf(awaitNotification("l").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://tortara.example/shop", link.getDataString());
    }

    @Test
    public void noNotificationWhileTheGameIsInTheForeground() throws Exception {
        // There is no inBackground call here, so the app counts as foreground and the service only
        // logs.
        app.sendBroadcast(fcm("message", json()).setComponent(new ComponentName(app, FirebaseInstanceIdReceiver.class)));
        // Polls until the PE log line appears, then waits 200 ms more and idles once again, so a
        // late post would still be caught.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("PE").stream()
                .noneMatch(log -> log.msg.startsWith("Do not be notified")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void localNotificationFiresThroughFirebaseAndIsDropped() throws Exception {
        inBackground();
        // Makes the alarm manager report exact alarms as permitted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long now = System.currentTimeMillis();
        // Alarm id 7 is due in 60 seconds; the checks expect an RTC_WAKEUP alarm that is allowed
        // while idle, set for now plus 60000 ms within one second.
        MessageLocalNotification.registerNotification(app, 7, 60, json());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60_000) < 1000);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PEReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals("com.raldadex.message.local", fire.getAction());
        assertTrue(saved.contains("7"));

        // Sending the PendingIntent delivers the local action to PEReceiver, and the message takes
        // the same display path. Entry 7 is removed once it fires.
        alarm.operation.send();
        assertShown(awaitNotification("t1"));
        assertFalse(saved.contains("7"));
    }

    @Test
    public void cancelStopsTheAlarmAndDropsTheEntry() {
        MessageLocalNotification.registerNotification(app, 7, 60, json());
        MessageLocalNotification.registerNotification(app, 8, 90, json());
        MessageLocalNotification.registerNotification(app, 9, 120, json());
        MessageLocalNotification.cancelNotification(app, 7);
        // Cancelling id 7 leaves the alarms for 8 and 9 and removes 7's saved entry.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertFalse(saved.contains("7"));

        // cancelAllNotication clears every alarm and the whole store.
        MessageLocalNotification.cancelAllNotication(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(saved.getAll().isEmpty());
    }

    @Test
    public void afterRebootFutureEntriesAreScheduledAgainAndPastOnesDropped() {
        MessageLocalNotification.registerNotification(app, 7, 60, json());
        // A negative delay gives a time already past, so entry 8 counts as expired at reboot.
        MessageLocalNotification.registerNotification(app, 8, -60, json());
        List<ShadowAlarmManager.ScheduledAlarm> beforeReboot = alarms.getScheduledAlarms();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarms are cleared by hand, as a reboot clears them, while the saved entries stay.
        beforeReboot.forEach(alarm -> alarmManager.cancel(alarm.operation));

        long now = System.currentTimeMillis();
        // On BOOT_COMPLETED the receiver schedules again each saved entry that is still ahead, at
        // its stored time, so 7 fires about 60 s from now; past entry 8 is deleted.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
        assertEquals(7, shadowOf(again.operation).getSavedIntent().getIntExtra("alarm_id", 0));
        assertTrue(Math.abs(again.getTriggerAtMs() - now - 60_000) < 1000);
        assertTrue(saved.contains("7"));
        assertFalse(saved.contains("8"));
    }

    @Test
    public void analyticsKeysAreAddedOnlyForAMessageWithSendId() {
        Intent tracked = fcm("message", json(), "send_id", "c-9");
        // The sent time in milliseconds becomes seconds in google.c.a.ts: 1700000123456 gives
        // 1700000123.
        tracked.putExtra("google.sent_time", 1_700_000_123_456L);
        // A message with send_id gets the keys google.c.a.e, tc, ts and c_id added to this same
        // intent and is handed to Firebase analytics.
        new PEReceiver().onReceive(app, tracked);
        // Firebase's MessagingAnalytics ran: with no FirebaseApp set up it only logs that it skips.
        int analyticsLogs = ShadowLog.getLogsForTag("FirebaseMessaging").size();
        assertTrue(analyticsLogs > 0);
        assertEquals("1", tracked.getStringExtra("google.c.a.e"));
        assertEquals("1", tracked.getStringExtra("google.c.a.tc"));
        assertEquals("1700000123", tracked.getStringExtra("google.c.a.ts"));
        assertEquals("c-9", tracked.getStringExtra("google.c.a.c_id"));

        Intent noSendId = fcm("message", json());
        new PEReceiver().onReceive(app, noSendId);
        Intent noMessage = fcm("send_id", "c-9");
        new PEReceiver().onReceive(app, noMessage);
        // Without send_id, or without message, nothing is added and no FirebaseMessaging line is
        // logged.
        assertEquals(analyticsLogs, ShadowLog.getLogsForTag("FirebaseMessaging").size());
        assertNull(noSendId.getStringExtra("google.c.a.e"));
        assertNull(noMessage.getStringExtra("google.c.a.e"));
    }
}
