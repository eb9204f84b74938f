/*
 * Tests how MessageContainer reads a push bundle. The JSON message, whole or split into numbered
 * parts, supplies localized text, colours, sound and vibration, and older gcm keys fill in fields
 * it lacks. Reserved and analytics keys are sorted out of the bundle. A JSON round trip of
 * MessageLocalData is checked as well.
 */
package com.raldadex.message.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.text.Spanned;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageContainerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bundle bundle(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    @Test
    public void wholeMessageWinsAndPartsStopAtTheFirstGap() throws JSONException {
        // A whole message key is used even when numbered parts are also present.
        MessageContainer whole = new MessageContainer(context, bundle("message", "{\"title\":\"Whole\"}",
                "message-1", "{\"title\":\"Parts\"}"));
        assertEquals("Whole", whole.getTitle());

        // Parts are joined from message-1 upward until a number is missing, so message-4, after
        // the gap at 3, is ignored and its broken text is never parsed.
        MessageContainer parts = new MessageContainer(context, bundle("message-1", "{\"title\":\"Pa",
                "message-2", "rts\"}", "message-4", "broken"));
        assertEquals("Parts", parts.getTitle());
    }

    @Test
    public void localizedTextFirstThenPlainThenGcmKeys() throws JSONException {
        Locale before = Locale.getDefault();
        // A Korean default locale selects title.ko over title; the finally block restores the
        // locale so later tests are unaffected.
        Locale.setDefault(Locale.KOREAN);
        try {
            MessageContainer message = new MessageContainer(context, bundle(
                    "message", "{\"title.ko\":\"승리\",\"title\":\"Win\"}",
                    "gcm.notification.body", "Old body", "gcm.n.tag", "t9", "gcm.n.click_action", "OPEN",
                    "gcm.n.link_android", "https://a.example", "gcm.n.link", "https://b.example"));
            assertEquals("승리", message.getTitle());
            // Fields missing from the JSON are taken from the gcm.notification and gcm.n keys.
            assertEquals("Old body", message.getBody());
            assertEquals("t9", message.getTag());
            assertEquals("OPEN", message.getClickAction());
            // link_android is chosen over link.
            assertEquals("https://a.example", message.getLink().toString());
        } finally {
            Locale.setDefault(before);
        }
        // With no link key at all, the link is null.
        assertNull(new MessageContainer(context, bundle("message", "{}")).getLink());
    }

    @Test
    public void coloursAreArgbWithDefaults() throws JSONException {
        MessageContainer message = new MessageContainer(context, bundle("message",
                "{\"titleColor\":\"80FF0010\",\"notifyBg\":\"\"}"));
        // A missing body colour defaults to 0xFFAAAAAA, and an empty notifyBg gives 0.
        assertEquals(0x80FF0010, message.getTitleColor());
        assertEquals(0xFFAAAAAA, message.getBodyColor());
        assertEquals(0, message.getNotifyBgColor());
    }

    @Test
    public void soundAndVibrationDefaults() throws JSONException {
        MessageContainer plain = new MessageContainer(context, bundle("message", "{}"));
        // With no settings, vibration is on, sound is off and the pattern is 500, 500.
        assertEquals(Notification.DEFAULT_VIBRATE, plain.getDefaults());
        assertNull(plain.getSound());
        assertArrayEquals(new long[]{500, 500}, plain.getVibrates());

        MessageContainer sounding = new MessageContainer(context, bundle("message",
                "{\"vibrates\":[100,\"x\",300]}", "gcm.n.sound2", "coin"));
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, sounding.getDefaults());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), sounding.getSound());
        assertArrayEquals(new long[]{100, 0, 300}, sounding.getVibrates());

        MessageContainer silent = new MessageContainer(context, bundle("message",
                "{\"vibrate\":false,\"vibrates\":[100]}"));
        assertEquals(0, silent.getDefaults());
        assertArrayEquals(new long[]{500, 500}, silent.getVibrates());
    }

    @Test
    public void htmlOnlyWithAClosingTag() throws JSONException {
        MessageContainer message = new MessageContainer(context, bundle("message",
                "{\"title\":\"<b>Big</b> win\",\"body\":\"a < b\"}"));
        assertTrue(message.getTitle() instanceof Spanned);
        assertEquals("Big win", message.getTitle().toString());
        assertEquals("a < b", message.getBody());
    }

    @Test
    public void reservedAndAnalyticsKeysAreFiltered() throws JSONException {
        // Removing reserved keys drops google.c.a.e, google.c.sender.id and both gcm keys. Only
        // from and google.c.a.e go to the analytics intent, and shouldUploadMetrics is true for
        // this bundle.
        MessageContainer message = new MessageContainer(context, bundle("message", "{}", "from", "1234",
                "room", "12", "google.c.a.e", "1", "google.c.sender.id", "s", "gcm.n.title", "T",
                "gcm.notification.body", "B", "google.message_id", "m1"));
        assertEquals(new TreeSet<>(Set.of("message", "from", "room", "google.message_id")),
                new TreeSet<>(message.paramsWithReservedKeysRemoved().keySet()));
        assertEquals(new TreeSet<>(Set.of("from", "google.c.a.e")),
                new TreeSet<>(message.paramsForAnalyticsIntent().keySet()));
        assertTrue(message.shouldUploadMetrics());
    }

    @Test
    public void localDataRoundTripsThroughJson() {
        MessageLocalData data = MessageLocalData.fromJson(new MessageLocalData(7, 1234L, "{\"tag\":\"t\"}").toJson());
        assertEquals(7, data.getAlarmId());
        assertEquals(1234L, data.getAliveTime());
        assertEquals("{\"tag\":\"t\"}", data.getJsonMessage());
        // A null message comes back as an empty string, and text that is not JSON gives null.
        assertEquals("", MessageLocalData.fromJson(new MessageLocalData(8, 1L, null).toJson()).getJsonMessage());
        assertNull(MessageLocalData.fromJson("not json"));
    }
}
