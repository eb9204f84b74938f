/*
 * Extends the Unity player activity so that its lifecycle events reach each listener in
 * CallbackHolder's shared list, and keeps the game in immersive full-screen mode. On create it
 * hides the system bars and installs a listener that hides them again whenever the status bar
 * comes back. It also registers an application-wide resume listener, which onDestroy removes.
 * Activity results go to the listeners, then the superclass, then a static method on a class found
 * by reflection. All bar handling acts on UnityPlayer.currentActivity, not on this instance.
 */
package com.tortara.games.casino.plugins.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class PluginMainActivity extends UnityPlayerActivity {

    /**
     * Kept so onDestroy can unregister the same listener object; it stays null when onCreate skips
     * the registration branch.
     */
    private Application.ActivityLifecycleCallbacks mResumeListener;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hideSystemUI();
        UiChangeListener();

        if (UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplication() != null) {
            Application application = UnityPlayer.currentActivity.getApplication();
            if (application != null) {
                // This listener is registered on the application until onDestroy. It fires when
                // any activity of the app resumes. It re-hides the bars on currentActivity, not on
                // the resumed activity.
                application.registerActivityLifecycleCallbacks(mResumeListener = new Application.ActivityLifecycleCallbacks() {
                                                               @Override
                                                               public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                                                               @Override
                                                               public void onActivityDestroyed(Activity activity) { }
                                                               @Override
                                                               public void onActivityPaused(Activity activity) { }
                                                               @Override
                                                               public void onActivityResumed(Activity activity) {
                                                                   hideSystemUI();
                                                               }
                                                               @Override
                                                               public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                                                               @Override
                                                               public void onActivityStarted(Activity activity) { }
                                                               @Override
                                                               public void onActivityStopped(Activity activity) { }
                });
            }
        }

        // Listeners get onCreate last, after the superclass, the bar hiding and the resume
        // listener are in place; with an empty list this loop does nothing.
        for (ActivityCallback callback : CallbackHolder.Instance().callbacks)
        {
            callback.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Listeners see the result before the superclass and the reflective handler, and each gets
        // the same request code, result code and intent.
        for (ActivityCallback callback : CallbackHolder.Instance().callbacks) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);

        onPPActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up the named class and its public static onActivityResult(int, int, Intent), then
     * calls it with a null receiver. It returns the Boolean the call yields. It returns false when
     * the result is not a Boolean, and false with a printed stack trace when the class or method
     * is missing or the call throws. The caller ignores the return value.
     */
    private boolean onPPActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Class<?> callbackManagerClass = Class.forName("com.pmangplus.base.manager.PPCallbackManager");
            if (callbackManagerClass == null) {
                return false;
            }

            Method onActivityResultMethod = callbackManagerClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
            if (onActivityResultMethod == null) {
                return false;
            }

            Object result = onActivityResultMethod.invoke(null, requestCode, resultCode, data);
            // For example, Boolean.TRUE gives true, while a void method yields null and so gives
            // false.
            return (result != null && result instanceof Boolean) ? (boolean) result : false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keep getIntent() returning the latest intent
        setIntent(intent);

        for (ActivityCallback callback : CallbackHolder.Instance().callbacks)
        {
            callback.onNewIntent(intent);
        }
    }

    @Override
    public void onDestroy ()
    {
        // Views are removed and the player quits before the listeners are told, so a listener's
        // onDestroy runs after Unity has stopped.
        mUnityPlayer.removeAllViews();
        mUnityPlayer.quit();
        // Removes the application-level resume listener added in onCreate so it no longer fires
        // for later activities.
        getApplication().unregisterActivityLifecycleCallbacks(mResumeListener);

        for (ActivityCallback callback : CallbackHolder.Instance().callbacks)
        {
            callback.onDestroy();
        }

        super.onDestroy();
    }

    // onPause()/onResume() must be sent to UnityPlayer to enable pause and resource recreation on resume.
    @Override protected void onPause()
    {
        // The superclass pauses first, then each listener is told in the order it was added;
        // onResume below follows the same order.
        super.onPause();

        for (ActivityCallback callback : CallbackHolder.Instance().callbacks)
        {
            callback.onPause();
        }
    }
    @Override protected void onResume()
    {
        super.onResume();

        for (ActivityCallback callback : CallbackHolder.Instance().callbacks)
        {
            callback.onResume();
        }
    }
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        // The superclass handles the change before listeners see the new configuration.
        super.onConfigurationChanged(newConfig);

        for (ActivityCallback callback : CallbackHolder.Instance().callbacks)
        {
            callback.onConfigurationChanged(newConfig);
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Only defers to the superclass; the bars are hidden again by the visibility listener and
        // the resume listener instead.
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns true only on API 19 (KitKat) or later, where immersive flags exist, and only when
     * currentActivity, its window and its decor view all exist. Both hideSystemUI and
     * UiChangeListener return early otherwise.
     */
    private boolean checkImmersiveView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        if (UnityPlayer.currentActivity == null || UnityPlayer.currentActivity.getWindow() == null
                || UnityPlayer.currentActivity.getWindow().getDecorView() == null) {
            return false;
        }
        return true;
    }

    private void hideSystemUI() {
        if (!checkImmersiveView()) {
            return;
        }
        View rootView = UnityPlayer.currentActivity.getWindow().getDecorView();
        if(rootView != null) {
            // Sticky immersive mode lets a swipe show the bars briefly, then hides them again by
            // itself. The layout flags keep the content sized to the whole screen, so it does not
            // shift when the bars appear.
            rootView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION //: This means that the Layout thinks the Navigation bar is
                    //already hidden so it imposes no margins for it (so expanding the view to the entire screen)
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //: The three flags above force your application to think that all the
                    //system UI elements are not visible
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // - This hides the Navigation
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN   // - This hides the status bar
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
            // Also sets full screen on the window itself, which keeps the status bar hidden as
            // well as the view flags do.
            UnityPlayer.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    private void UiChangeListener() {
        if (!checkImmersiveView()) {
            return;
        }
        UnityPlayer.currentActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A clear fullscreen bit means the status bar has come back. For example,
                // visibility 0 after a dialog calls hideSystemUI, while a value that has
                // SYSTEM_UI_FLAG_FULLSCREEN set does nothing.
                if ((visibility & android.view.View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                }
            }
        });
    }
}
