/*
 * Static helpers, all working on UnityPlayer.currentActivity, that supply device, app and launch
 * data and that quit or restart the app. Most getters turn a missing activity, service or value
 * into a fixed fallback such as "", 0, 1.0f or "NONE" instead of throwing. GetExecParam,
 * GetOpenURL and the restart and quit helpers expect the activity to exist. Launch parameters and
 * push data come from the activity's current intent, so they reflect whatever intent was last set.
 * The version getters share one private package-info lookup.
 */
package com.tortara.games.casino.plugins.misc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public class PluginUtil {
    /**
     * Returns the first account of type com.google whose name matches the platform email pattern.
     * It returns "" when there is no account manager or no name matches.
     */
    public static String GetDefaultMarketEmail() {
        AccountManager accountManager = AccountManager.get(UnityPlayer.currentActivity);
        if (accountManager == null)
            return "";

        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }

        return "";
    }

    /**
     * Reads one query parameter from the intent's data URI; for a URI ending in ?code=7, key
     * "code" gives "7". It gives "" when there is no intent or URI, and null when the key is
     * absent.
     */
    public static String GetExecParam(String key) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity.getIntent() == null || activity.getIntent().getData() == null)
            return "";
        return activity.getIntent().getData().getQueryParameter(key);
    }

    public static String GetOpenURL() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity.getIntent() == null || activity.getIntent().getData() == null)
            return "";
        return activity.getIntent().getData().toString();
    }

    public static String GetDeviceName() {
        return Build.MODEL;
    }

    /**
     * Builds a network label from the active network's type name. Wi-Fi adds the SSID, for example
     * "WIFI" followed by a space and the network name, and mobile adds the SIM operator code. It
     * returns "NONE" when the activity, the manager or an active network is missing, and "ERROR"
     * if any call throws.
     */
    public static String GetCarrierIdentifier() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null)
                return "NONE";

            ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null)
                return "NONE";

            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo == null)
                return "NONE";

            String info = networkInfo.getTypeName().toUpperCase(Locale.US);
            if (info.equals("WIFI")) {
                WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null)
                        info = info + " " + wifiInfo.getSSID();
                }
            } else if (info.equals("MOBILE")) {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String operator = tm.getSimOperator();
                    // An empty operator string, for example with no SIM, leaves the label as plain
                    // "MOBILE".
                    if (operator != null && operator.length() != 0) {
                        info = info + " " + operator;
                    }
                }
            }

            return info;
        } catch (Exception e) {
            return "ERROR";
        }
    }

    /**
     * Reports true as soon as a file named su exists in any listed directory; the loop stops at
     * the first hit and the method returns false when none exists.
     */
    public static boolean isRooting() {
        String[] pathArr = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        boolean result = false;

        for (String value : pathArr) {
            if (new File(value + "su").exists()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the display density scale: 1.0 at baseline density and 3.0 on an xxhdpi screen. It
     * falls back to 1.0 when any link in the chain is missing, so callers get a neutral scale.
     */
    public static float GetDIPS() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || activity.getApplicationContext() == null || activity.getApplicationContext().getResources() == null || activity.getApplicationContext().getResources().getDisplayMetrics() == null)
            return 1.0f;

        return activity.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    public static String GetVersionName() {
        PackageInfo info = GetPackageInfo();
        return info != null ? info.versionName : "";
    }

    public static String GetBundleID() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || activity.getApplicationContext() == null)
            return "";
        return activity.getApplicationContext().getPackageName();
    }

    public static int GetVersionCode() {
        PackageInfo info = GetPackageInfo();
        // Gives 0 when the package info cannot be read.
        return info != null ? info.versionCode : 0;
    }

    public static void Log(String msg) {
        Log.v("SEASTARCASINO", "PluginLog:" + msg);
    }

    /**
     * Returns the "payload" string extra of the current intent: null when the intent lacks that
     * extra, and "" when there is no activity or intent.
     */
    public static String GetPushData() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || activity.getIntent() == null)
            return "";

        return activity.getIntent().getStringExtra("payload");
    }

    public static void ClearPushData() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || activity.getIntent() == null)
            return;

        // Overwrites the extra with "" rather than removing it, so later GetPushData calls return
        // "" instead of null.
        activity.getIntent().putExtra("payload", "");
    }

    /**
     * Looks up this app's own package info with no extra flags. It returns null when the activity,
     * context or package manager is missing, or when the name lookup fails.
     */
    private static PackageInfo GetPackageInfo() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getPackageManager() != null) {
                return activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // DO NOTHING
        }

        return null;
    }

    /**
     * Opens the given URL, preferring the store app. If com.android.vending is installed, its
     * launch intent is reused as a browsable VIEW intent for the URL. If it is not found, a plain
     * VIEW intent lets the system pick a handler. It returns false when there is no activity,
     * package manager or launch intent, and true once startActivity is called.
     */
    public static final boolean shopDeveloperSiteGoogle(String developerSite) {
        if (UnityPlayer.currentActivity == null)
            return false;

        if (UnityPlayer.currentActivity.getPackageManager() == null)
            return false;

        Intent intent = null;
        try {
            ApplicationInfo info = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("com.android.vending", 0);
            if (info == null)
                return false;

            if (info.packageName.equals("com.android.vending"))  {
                intent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
                if (intent == null)
                    return false;

                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(developerSite));
            } else {
                Uri uri = Uri.parse(developerSite);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
        } catch ( PackageManager.NameNotFoundException e ) {
            Uri uri = Uri.parse(developerSite);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        if (intent == null)
            return false;

        UnityPlayer.currentActivity.startActivity(intent);
        return true;
    }

    /**
     * Sets a one-shot alarm remainingTime milliseconds from now that relaunches the app's launch
     * activity in a fresh, cleared task, then finishes the activity and kills the process. For
     * example, 500 relaunches half a second later. FLAG_CANCEL_CURRENT replaces any pending
     * relaunch that is still waiting.
     */
    public static void RestartApp(int remainingTime) {
        Intent launchIntent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getPackageName());
        launchIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK );
        PendingIntent pendingIntent = PendingIntent.getActivity( UnityPlayer.currentActivity, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE );
        AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so a sleeping device relaunches
        // only when it next wakes.
        am.set( AlarmManager.RTC, System.currentTimeMillis() + remainingTime, pendingIntent );
        UnityPlayer.currentActivity.finish();
        // Killing the process ends all app state at once, while the alarm, held by the system,
        // still fires.
        android.os.Process.killProcess( android.os.Process.myPid() );
    }

    /**
     * Ends this activity and then the whole process, with no relaunch.
     */
    public static void QuitApp() {
        UnityPlayer.currentActivity.finish();
        android.os.Process.killProcess( android.os.Process.myPid() );
    }

    /**
     * Finishes this activity and those below it in the task that share its affinity, without
     * killing the process.
     */
    public static void AppFinishAffinity() {
        ActivityCompat.finishAffinity( UnityPlayer.currentActivity );
    }
}
