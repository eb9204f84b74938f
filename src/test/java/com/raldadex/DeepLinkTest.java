/*
 * Checks that a browsable tortarapoker link resolves to PEActivity, which finishes at once and
 * forwards the same URI to PluginMainActivity. Once the running game receives that intent,
 * PluginUtil returns the link's query parameters and the full link. The game is set up first, so
 * the forwarded intent reaches an activity that already exists.
 */
package com.raldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.tortara.games.casino.plugins.activity.PluginMainActivity;
import com.tortara.games.casino.plugins.misc.PluginUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void deepLinkReachesTheRunningGame() {
        Context context = RuntimeEnvironment.getApplication();
        // The game starts from the package's own launch intent with no link, so PluginUtil first
        // returns empty strings for both the room and the open URL.
        ActivityController<PluginMainActivity> game = Robolectric.buildActivity(PluginMainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        assertEquals("", PluginUtil.GetExecParam("room"));
        assertEquals("", PluginUtil.GetOpenURL());

        Uri link = Uri.parse("tortarapoker://open?room=12&mode=vip");
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving with flags 0 matches the intent against the manifest filters, so the view
        // action, the browsable category and the scheme must all match PEActivity.
        ResolveInfo handler = context.getPackageManager().resolveActivity(view, 0);
        assertEquals(PEActivity.class.getName(), handler.activityInfo.name);
        PEActivity peActivity = Robolectric.buildActivity(PEActivity.class, view).setup().get();
        assertTrue(peActivity.isFinishing());

        Intent started = shadowOf(peActivity).getNextStartedActivity();
        assertEquals(PluginMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getData());
        // newIntent hands the forwarded intent to the running game rather than building a new
        // activity, and room=12 from the query becomes an exec parameter.
        game.newIntent(started);
        assertEquals("12", PluginUtil.GetExecParam("room"));
        // After a link arrives, a key the link lacks gives null, unlike the empty string returned
        // before any link.
        assertNull(PluginUtil.GetExecParam("none"));
        assertEquals(link.toString(), PluginUtil.GetOpenURL());
    }
}
