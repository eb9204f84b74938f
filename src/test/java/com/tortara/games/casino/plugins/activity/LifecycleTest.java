/*
 * Verifies that a callback registered with the process-wide CallbackHolder receives each lifecycle
 * event of PluginMainActivity, with its arguments, in the order the activity sees them. The
 * callback appends one string per event to a list. The controller drives the activity through
 * creation, a pause, a new intent, an activity result, a resume, a configuration change and
 * teardown, and the whole list is compared at the end.
 */
package com.tortara.games.casino.plugins.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @After
    public void forgetCallbacks() {
        // The holder lives for the process: other tests' activities must not reach this callback.
        CallbackHolder.instance = null;
    }

    @Test
    public void registeredCallbackGetsEveryLifecycleEvent() {
        List<String> events = new ArrayList<>();
        // Built but not yet created, so the callback registered next is already in place when
        // onCreate runs and "create" is the first entry.
        ActivityController<PluginMainActivity> controller = Robolectric.buildActivity(PluginMainActivity.class);
        CallbackHolder.Instance().registerActivityCallback(new ActivityCallback() {
            @Override public void onCreate(Bundle savedInstanceState) { events.add("create"); }
            @Override public void onPause() { events.add("pause"); }
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
                events.add("result " + requestCode + " " + resultCode);
            }
            @Override public void onResume() { events.add("resume"); }
            @Override public void onDestroy() { events.add("destroy"); }
            @Override public void onConfigurationChanged(Configuration newConfig) {
                events.add("configuration " + newConfig.orientation);
            }
            @Override public void onNewIntent(Intent intent) {
                // Passes only if the activity already returns this very intent from getIntent when
                // the callback is told about it.
                assertSame(intent, controller.get().getIntent());
                events.add("new intent " + intent.getData());
            }
        });

        // setup creates, starts and resumes the activity. The callback has no start method, so
        // only "create" and "resume" are recorded.
        controller.setup();
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tortarapoker://open")));
        // No PPCallbackManager is on the class path: the result still goes through.
        controller.get().onActivityResult(7, Activity.RESULT_OK, null);
        controller.resume();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // ORIENTATION_LANDSCAPE is 2, so the recorded entry is "configuration 2".
        controller.configurationChange(landscape);
        controller.pause().stop().destroy();

        // The new intent arrives while the activity is paused, so its entry sits between the first
        // "pause" and the second "resume".
        assertEquals(Arrays.asList("create", "resume", "pause", "new intent tortarapoker://open", "result 7 -1",
                "resume", "configuration 2", "pause", "destroy"), events);
    }
}
