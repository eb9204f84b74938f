/*
 * Stores string values in the "pe_shared" preferences and, on a local miss, looks them up in other
 * installed apps signed with the same certificate through their exported PEProvider. get checks
 * local storage first and then the other apps, and it caches any value it finds so the next read
 * skips the cross-app scan. put writes only locally, where PEProvider serves the value to those
 * other apps.
 */
package com.raldadex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class AppGroupDataUtil {

    ////////////////////////////////////////////////////////////////////////////////
    // static variables
    ////////////////////////////////////////////////////////////////////////////////
    private static final String PE_CONTENT_SHARED_DATA_URI = "content://%s/share_data/%s";
    /**
     * PEProvider opens this same preferences name, so both sides must change together.
     */
    public static final String KEY_SHARED_PREF = "pe_shared";

    ////////////////////////////////////////////////////////////////////////////////
    // static methods
    ////////////////////////////////////////////////////////////////////////////////

    public static String get(Context context, String key, String defaultValue) {
        // Empty strings count as absent: a stored "" still triggers the scan, and defaultValue,
        // which may be null, comes back when nothing non-empty is found.
        SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREF, Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        value = getFromOtherApp(context, key);
        if (!TextUtils.isEmpty(value)) {
            // Once cached here, the local copy wins on every later call, even if the other app
            // changes its value.
            preferences.edit().putString(key, value).apply();
            return value;
        }
        return defaultValue;
    }

    public static void put(Context context, String key, String value) {
        context.getSharedPreferences(KEY_SHARED_PREF, Context.MODE_PRIVATE).
                edit().
                putString(key, value).
                apply();
    }


    private static String getFromOtherApp(Context context, String key) {
        final String myPackageName = context.getPackageName();
        // Scans each listed package that declares providers, on the calling thread; this package,
        // system apps and apps whose signatures differ from this one are skipped.
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        for (PackageInfo info : packageInfoList) {
            ProviderInfo[] providers = info.providers;

            if (providers == null || myPackageName.equals(info.packageName) || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || context.getPackageManager().checkSignatures(myPackageName, info.packageName) != PackageManager.SIGNATURE_MATCH) {
                continue;
            }
            for (ProviderInfo provider : providers) {
                if ("com.raldadex.PEProvider".equals(provider.name) && provider.exported) {
                    Uri uri = Uri.parse(String.format(PE_CONTENT_SHARED_DATA_URI, provider.authority, key));
                    try {
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            // The first non-empty value wins, in package-list order; a failing
                            // query is logged and the scan moves on to the next provider.
                            while (cursor.moveToNext()) {
                                String value = cursor.getString(0);
                                if (!TextUtils.isEmpty(value)) {
                                    Log.d("AppGroupDataUtil", String.format("getFromOtherApp, %s", info.packageName));
                                    cursor.close();
                                    return value;
                                }
                            }
                            cursor.close();
                        }
                    } catch (Exception e) {
                        Log.w("AppGroupDataUtil", e);
                    }
                }
            }
        }

        return null;
    }

}
