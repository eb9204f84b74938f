// Stand-in for the Unity engine's player view (the engine itself is not served): a plain view that
// makes the activity that created it Unity's current activity, and forgets it on quit().
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private final Activity activity;

    public UnityPlayer(Activity activity) {
        super(activity);
        this.activity = activity;
        currentActivity = activity;
    }

    public void quit() {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
