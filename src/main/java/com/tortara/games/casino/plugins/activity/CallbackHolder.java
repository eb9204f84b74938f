/*
 * Keeps one process-wide list of lifecycle listeners: code adds listeners here, and the plugin
 * activity walks the list on each lifecycle event, in the order they were added.
 */
package com.tortara.games.casino.plugins.activity;

import java.util.ArrayList;
import java.util.List;

public class CallbackHolder {
    static CallbackHolder instance;

    public List<ActivityCallback> callbacks = new ArrayList<ActivityCallback>();


    public void registerActivityCallback(ActivityCallback activityCallback) {
        callbacks.add(activityCallback);
    }

    public static CallbackHolder Instance() {
        if (instance == null) {
            instance = new CallbackHolder();
        }

        return instance;
    }
}
