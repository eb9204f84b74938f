/*
 * Static helpers over one private SharedPreferences file that store, read and remove string values
 * by key. NeoMsgPermission uses it to remember the notification permission answer.
 */
package com.raldadex.permission;

import android.content.Context;
import android.content.SharedPreferences;

public class NeoMsgDataManager {

    private static final String STORE_FIREBASE_MESSAGE = "neo_firebase_message";

    private NeoMsgDataManager() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns null when the key was never stored or has been removed.
     */
    public static String getString(Context context, String key) {
        return context
                .getSharedPreferences(STORE_FIREBASE_MESSAGE, Context.MODE_PRIVATE)
                .getString(key, null);
    }

    public static void put(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(STORE_FIREBASE_MESSAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate getString sees the new value.
        editor.apply();
    }

    public static void remove(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(STORE_FIREBASE_MESSAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }

}
