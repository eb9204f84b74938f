package com.raldadex.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.raldadex.PEProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AppGroupDataUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void putThenGetAndTheProviderAnswersIt() {
        AppGroupDataUtil.put(context, "member_id", "m-42");
        assertEquals("m-42", AppGroupDataUtil.get(context, "member_id", "none"));

        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.tortara.texasholdem.poker.PEProvider/share_data/member_id"), null, null, null, null);
        cursor.moveToFirst();
        assertEquals("m-42", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void keyOnlyAnotherAppHoldsIsReadThroughItsProviderAndKept() {
        // Another of the maker's apps, with its own storage and its exported PEProvider.
        Context otherApp = new ContextWrapper(context) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("other_app_" + name, mode);
            }
        };
        otherApp.getSharedPreferences(AppGroupDataUtil.KEY_SHARED_PREF, Context.MODE_PRIVATE)
                .edit().putString("member_id", "m-7").commit();
        ProviderInfo provider = new ProviderInfo();
        provider.name = PEProvider.class.getName();
        provider.authority = "com.tortara.other.PEProvider";
        provider.exported = true;
        PackageInfo other = new PackageInfo();
        other.packageName = "com.tortara.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.providers = new ProviderInfo[]{provider};
        provider.applicationInfo = other.applicationInfo;
        shadowOf(context.getPackageManager()).installPackage(other);
        PEProvider otherProvider = Robolectric.buildContentProvider(PEProvider.class).get();
        otherProvider.attachInfo(otherApp, provider);
        ShadowContentResolver.registerProviderInternal(provider.authority, otherProvider);

        assertEquals("m-7", AppGroupDataUtil.get(context, "member_id", "none"));
        assertEquals("m-7", context.getSharedPreferences(AppGroupDataUtil.KEY_SHARED_PREF, Context.MODE_PRIVATE)
                .getString("member_id", null));
        assertEquals("none", AppGroupDataUtil.get(context, "unknown", "none"));
    }
}
