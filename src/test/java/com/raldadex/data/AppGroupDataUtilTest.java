/*
 * Tests AppGroupDataUtil. It stores values in the app's own shared preferences and serves them
 * through PEProvider under share_data. For a key it lacks, it asks the PEProvider of other
 * installed apps with the same signature and keeps what it finds. The install helper builds such
 * an app, with its own preference store, package entry and registered provider, so that a lookup
 * by signature can be exercised.
 */
package com.raldadex.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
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

    private void install(String packageName, String signature, String value) {
        // An app with its own storage and its exported PEProvider.
        Context otherApp = new ContextWrapper(context) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                // Prefixing the store name with the package keeps the other app's values apart
                // from this app's, though both live in one Robolectric application.
                return super.getSharedPreferences(packageName + "_" + name, mode);
            }
        };
        otherApp.getSharedPreferences(AppGroupDataUtil.KEY_SHARED_PREF, Context.MODE_PRIVATE)
                .edit().putString("member_id", value).commit();
        ProviderInfo provider = new ProviderInfo();
        provider.name = PEProvider.class.getName();
        provider.authority = packageName + ".PEProvider";
        provider.exported = true;
        PackageInfo other = new PackageInfo();
        other.packageName = packageName;
        other.signatures = new Signature[]{new Signature(signature)};
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.providers = new ProviderInfo[]{provider};
        provider.applicationInfo = other.applicationInfo;
        // The installed PackageInfo carries the signature and the provider entry that
        // AppGroupDataUtil can find; the provider's authority is the package name plus
        // .PEProvider.
        shadowOf(context.getPackageManager()).installPackage(other);
        PEProvider otherProvider = Robolectric.buildContentProvider(PEProvider.class).get();
        // Attaching the provider to otherApp makes its queries read the prefixed store that holds
        // the given value.
        otherProvider.attachInfo(otherApp, provider);
        // Queries for this authority are routed to this provider instance.
        ShadowContentResolver.registerProviderInternal(provider.authority, otherProvider);
    }

    @Test
    public void keyOnlyAnotherOfTheMakersAppsHoldsIsReadThroughItsProviderAndKept() {
        // This app's own signature is set to 0a0b, so only the second installed app shares it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        // An app signed with another key is not asked.
        install("com.example.stranger", "0c0d", "m-0");
        assertEquals("none", AppGroupDataUtil.get(context, "member_id", "none"));

        install("com.tortara.other", "0a0b", "m-7");
        // The matching signature lets m-7 be read through that app's provider, and the next check
        // shows the value is then saved in this app's own preferences.
        assertEquals("m-7", AppGroupDataUtil.get(context, "member_id", "none"));
        assertEquals("m-7", context.getSharedPreferences(AppGroupDataUtil.KEY_SHARED_PREF, Context.MODE_PRIVATE)
                .getString("member_id", null));
        // A key no app holds falls back to the default that was passed in.
        assertEquals("none", AppGroupDataUtil.get(context, "unknown", "none"));
    }
}
