package com.tortara.games.casino.plugins.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Lifecycle hooks that PluginMainActivity forwards to, in registration order. Register through
 * CallbackHolder before the activity is created, or onCreate is missed.
 */
public interface ActivityCallback {
    //region Activity LifeCycle

    /**
     * Called when the activity is starting.
     */
    void onCreate(Bundle savedInstanceState);

    /**
     * Called as part of the activity lifecycle when an activity is about to go
     * into the background as the result of user choice.
     */
    void onPause();

    /**
     * Called when an activity started by the host activity returns a result.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Lifecycle event, call backed when an activity is NOT in foreground and being started
     * or focused
     */
    void onResume();

    /**
     * Perform any final cleanup before an activity is destroyed
     */
    void onDestroy();

    /**
     * Lifecycle call back, notify when the configuration of the device is changed
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * Called after the activity has replaced its intent, so getIntent() here returns this same
     * intent.
     */
    void onNewIntent(Intent intent);

}
