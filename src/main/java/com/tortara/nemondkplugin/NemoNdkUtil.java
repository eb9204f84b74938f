/*
 * Loads the NemoNdk native library when the class is first used and returns the integer that its
 * native getDeviceInfoNdk reports.
 */
package com.tortara.nemondkplugin;

public class NemoNdkUtil {

    public static int getDeviceInfo() {
        return getDeviceInfoNdk();
    }

    static {
        System.loadLibrary("NemoNdk");
    }
    private static native int getDeviceInfoNdk();
}
