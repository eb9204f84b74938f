package com.tortara.games.casino.plugins;

import android.content.Context;
import android.content.Intent;

import com.tortara.games.casino.plugins.activity.PluginMainActivity;
import com.tortara.games.casino.plugins.misc.PluginUtil;
import com.tortara.nemondkplugin.NemoNdkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the app is launched as the launcher does, and the game's side (Unity, a stand-in here)
 * makes a few of its calls and prints what they return.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(PluginMainActivity.class, launch).setup();

        System.out.println("launched:      " + launch.getComponent().getClassName());
        System.out.println("version name:  " + PluginUtil.GetVersionName());
        System.out.println("version code:  " + PluginUtil.GetVersionCode());
        System.out.println("bundle id:     " + PluginUtil.GetBundleID());
        System.out.println("device:        " + PluginUtil.GetDeviceName());
        System.out.println("density:       " + PluginUtil.GetDIPS());
        System.out.println("native info:   " + NemoNdkUtil.getDeviceInfo());
    }
}
