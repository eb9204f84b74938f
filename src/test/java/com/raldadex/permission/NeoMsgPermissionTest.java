/*
 * Tests NeoMsgPermission on PluginMainActivity. At target 33 and above it asks once for
 * POST_NOTIFICATIONS through a fragment and stores the answer as the string value of
 * neo_notification_permission. Below 33 it creates channel nps_notify and polls the permission
 * until it is granted or nine checks have passed. Each result reaches a NeoMsgCallback that
 * records answers and error codes in a single list, in order.
 */
package com.raldadex.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.tortara.games.casino.plugins.activity.PluginMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NeoMsgPermissionTest {
    /**
     * Success values and error codes share one list, so a test can check the order of both kinds.
     */
    private final List<Object> answers = new ArrayList<>();
    private final NeoMsgCallback<Boolean> callback = new NeoMsgCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean data) {
            answers.add(data);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            answers.add(errorCode);
        }
    };
    private ActivityController<PluginMainActivity> controller;
    private PluginMainActivity game;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(PluginMainActivity.class).setup();
        game = controller.get();
    }

    /**
     * Delivers the system's reply, with the given result for POST_NOTIFICATIONS, to whichever game
     * activity the controller holds now, which after recreate is a new instance.
     */
    private void answer(ShadowActivity.IntentForResult request, int result) {
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.POST_NOTIFICATIONS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void fragmentAsksOnceAndTheAnswerIsKept() {
        NeoMsgPermission.checkAndRequestPermission(game, callback);
        // The request appears only after queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // The permission is granted before the reply arrives, and the stored value becomes the
        // string true.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertEquals("true", NeoMsgDataManager.getString(game, "neo_notification_permission"));

        // Granted: no question. Revoked after it was asked: an error, and no question.
        NeoMsgPermission.checkAndRequestPermission(game, callback);
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NeoMsgPermission.checkAndRequestPermission(game, callback);
        // The first true comes from the reply and the second from the already-granted check; the
        // revoked case gives the error code permission instead of asking again.
        assertEquals(Arrays.asList(true, true, "permission"), answers);
        assertEquals(null, shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void anAnswerAfterTheGameWasRecreatedEndsTheRequest() {
        NeoMsgPermission.checkAndRequestPermission(game, callback);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // recreate replaces the activity while the request is still open, and the reply to the new
        // activity must still remove NeoMsgPermissionFragment.
        controller.recreate();
        answer(request, PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("NeoMsgPermissionFragment"));
    }

    @Test
    public void belowTarget33TheChannelIsMadeAndThePermissionPolled() {
        // At target 32 no runtime request is made: channel nps_notify is created with high
        // importance and the permission is polled on the main looper.
        game.getApplicationInfo().targetSdkVersion = 32;
        NeoMsgPermission.checkAndRequestPermission(game, callback);
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("nps_notify").getImportance());

        // After one second without the permission no answer has been given; once granted, it is
        // noticed within the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(answers.isEmpty());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList(true), answers);
        assertEquals("true", NeoMsgDataManager.getString(game, "neo_notification_permission"));
    }

    @Test
    public void pollingGivesUpAfterNineChecksAndKeepsTheDenial() {
        game.getApplicationInfo().targetSdkVersion = 32;
        NeoMsgPermission.checkAndRequestPermission(game, callback);
        // Nothing arrives within 4 seconds, and by 4.5 seconds the polling has ended with false,
        // which is also stored; this fits nine checks 500 ms apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList(false), answers);
        assertEquals("false", NeoMsgDataManager.getString(game, "neo_notification_permission"));
    }

    @Test
    public void channelIsMadeOnceAndSettingsOpenForThePackage() {
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        NeoMsgPermission.createNotificationChannel(game);
        NotificationChannel changed = new NotificationChannel("nps_notify", "Game", NotificationManager.IMPORTANCE_LOW);
        // The channel is changed between the two calls, and the second call neither adds a channel
        // nor restores the original importance.
        manager.createNotificationChannel(changed);
        NeoMsgPermission.createNotificationChannel(game);
        assertEquals(1, manager.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("nps_notify").getImportance());

        NeoMsgPermission.openSettings(game);
        Intent settings = shadowOf(game).getNextStartedActivity();
        // Settings open this app's details screen, with a package URI naming this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tortara.texasholdem.poker", settings.getDataString());
    }
}
