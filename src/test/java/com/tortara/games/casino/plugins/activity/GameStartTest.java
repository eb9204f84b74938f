/*
 * Checks under Robolectric that the launcher intent opens PluginMainActivity as Unity's current
 * activity, in a full-screen window with all the immersive flags set. The test then clears those
 * flags twice. The first time a visibility change event follows, and the second time another
 * activity of the app resumes. Each time the flags must come back. Finally, destroying the game
 * must return the application's lifecycle-callback list to its size before launch, which the
 * helper reads by reflection.
 */
package com.tortara.games.casino.plugins.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * The assertions compare the decor view's visibility to this exact OR of six flags, so one
     * extra or missing flag fails them.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static int appListeners(Application application) throws ReflectiveOperationException {
        // Application keeps its registered ActivityLifecycleCallbacks in this private field and
        // has no public getter. getDeclaredField throws NoSuchFieldException if the framework
        // classes name it differently.
        Field listeners = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(application)).size();
    }

    @Test
    public void launcherStartsTheGameImmersiveAndKeepsItSo() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Proves the manifest's launcher entry is PluginMainActivity, so the test takes the same
        // start path as a tap on the app icon.
        assertEquals(PluginMainActivity.class.getName(), launch.getComponent().getClassName());

        // Counted before setup so that callbacks the application registers for itself cancel out
        // in the final comparison.
        int listenersBefore = appListeners(context);
        ActivityController<PluginMainActivity> game = Robolectric.buildActivity(PluginMainActivity.class, launch).setup();
        PluginMainActivity activity = game.get();
        View decor = activity.getWindow().getDecorView();
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The user swipes the bars in: the flags come back.
        decor.setSystemUiVisibility(0);
        // Runs any visibility-change listener on the decor view with the cleared value 0. The next
        // assertion passes only if that listener puts IMMERSIVE back.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // Any other activity of the app resumes: the game's window is made immersive again.
        decor.setSystemUiVisibility(0);
        // This plain Activity shares only the application with the game. So the game's decor view
        // can regain its flags only through an application-level listener.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // The game closes: its application-wide resume listener goes with it.
        game.pause().stop().destroy();
        assertEquals(listenersBefore, appListeners(context));
    }
}
