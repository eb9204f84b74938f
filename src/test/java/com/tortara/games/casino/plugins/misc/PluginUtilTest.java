/*
 * Exercises PluginUtil's static helpers against a PluginMainActivity that startGame launches
 * before each test from the launcher intent plus a "payload" extra. The helpers take no context
 * argument, yet their results follow that activity's intent and system services. Each test sets
 * device state through Robolectric shadows: network, Wi-Fi, SIM operator, accounts or installed
 * packages. It then checks either the returned value or what is left on the activity, such as a
 * started intent, a scheduled alarm or a finishing flag.
 */
package com.tortara.games.casino.plugins.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tortara.games.casino.plugins.activity.PluginMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The xhdpi qualifier fixes screen density at 2.0 (320 dpi), which is the value GetDIPS is
 * expected to return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PluginUtilTest {
    /**
     * Reassigned by every startGame call, including the second start inside
     * quitAndFinishAffinityFinishTheGame.
     */
    private PluginMainActivity game;

    @Before
    public void startGame() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This extra is the exact string that GetPushData is expected to return until
        // ClearPushData runs.
        game = Robolectric.buildActivity(PluginMainActivity.class, launch.putExtra("payload", "{\"gift\":1}")).setup().get();
    }

    @Test
    public void appAndDeviceInfo() {
        // These are fixed values of the package under test. They must change together with its
        // version name, version code and application id.
        assertEquals("1.10.2", PluginUtil.GetVersionName());
        assertEquals(138, PluginUtil.GetVersionCode());
        assertEquals("com.tortara.texasholdem.poker", PluginUtil.GetBundleID());
        assertEquals(Build.MODEL, PluginUtil.GetDeviceName());
        // The delta of 0 makes this an exact match with the xhdpi density of 2.0.
        assertEquals(2.0f, PluginUtil.GetDIPS(), 0f);
        assertFalse(PluginUtil.isRooting());

        PluginUtil.Log("hi");
        // Index 0 assumes nothing else logged under this tag earlier in the test. The message must
        // carry the "PluginLog:" prefix at verbose level.
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("SEASTARCASINO").get(0);
        assertEquals(Log.VERBOSE, logged.type);
        assertEquals("PluginLog:hi", logged.msg);
    }

    @Test
    public void carrierIdentifierFollowsTheActiveNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Lounge");
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // With Wi-Fi active, the identifier is the network's type name, a space, then the SSID in
        // quotes.
        assertEquals("WIFI \"Lounge\"", PluginUtil.GetCarrierIdentifier());

        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("45005");
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "mobile"));
        // With mobile active, the type name "mobile" comes back as MOBILE, followed by the SIM
        // operator code 45005.
        assertEquals("MOBILE 45005", PluginUtil.GetCarrierIdentifier());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A null active network yields "NONE" rather than null or an empty string.
        assertEquals("NONE", PluginUtil.GetCarrierIdentifier());
    }

    private static NetworkInfo network(int type, String typeName) {
        // A connected, available network of the given type with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        // The factory takes no type name, so the private field behind getTypeName is set by
        // reflection.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @Test
    public void marketEmailIsTheFirstGoogleAccountThatIsAnEmail() {
        // With no accounts at all, the result is the empty string, not null.
        assertEquals("", PluginUtil.GetDefaultMarketEmail());
        AccountManager accounts = AccountManager.get(game);
        shadowOf(accounts).addAccount(new Account("player1", "com.google"));
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
        shadowOf(accounts).addAccount(new Account("player@example.com", "com.google"));
        assertEquals("player@example.com", PluginUtil.GetDefaultMarketEmail());
    }

    @Test
    public void pushDataIsThePayloadUntilCleared() {
        assertEquals("{\"gift\":1}", PluginUtil.GetPushData());
        PluginUtil.ClearPushData();
        assertEquals("", PluginUtil.GetPushData());
    }

    @Test
    public void siteOpensThroughTheStoreWhenItIsInstalled() {
        String site = "https://play.google.com/store/apps/developer?id=Tortara";
        assertTrue(PluginUtil.shopDeveloperSiteGoogle(site));
        // The store is not yet installed, so the intent carries only the action and URL, leaves
        // the component null, and any handler may open it.
        Intent anyHandler = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, anyHandler.getAction());
        assertEquals(site, anyHandler.getDataString());
        assertNull(anyHandler.getComponent());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // The store counts only once its package, activity and launcher filter all exist. After
        // that the helper must aim the intent at that launcher component.
        shadowOf(game.getPackageManager()).installPackage(store);
        ComponentName storeMain = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(storeMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(storeMain, launcher);

        assertTrue(PluginUtil.shopDeveloperSiteGoogle(site));
        Intent viaStore = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viaStore.getAction());
        assertEquals(site, viaStore.getDataString());
        assertEquals(storeMain, viaStore.getComponent());
    }

    @Test
    public void restartSetsAnAlarmForTheLaunchIntentAndFinishes() {
        long before = System.currentTimeMillis();
        // Asks for a relaunch 3000 ms from now.
        PluginUtil.RestartApp(3000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // Bracketing between now+3000 taken before and after the call shows the trigger is
        // absolute wall-clock time, matching the RTC type.
        assertTrue(alarm.getTriggerAtMs() >= before + 3000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3000);
        // The alarm's PendingIntent wraps an intent for PluginMainActivity, so firing it starts
        // the game again.
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PluginMainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void quitAndFinishAffinityFinishTheGame() {
        PluginUtil.QuitApp();
        assertTrue(game.isFinishing());

        // QuitApp has already finished the first activity, so a fresh game is started to check
        // AppFinishAffinity on its own.
        startGame();
        PluginUtil.AppFinishAffinity();
        assertTrue(game.isFinishing());
    }
}
