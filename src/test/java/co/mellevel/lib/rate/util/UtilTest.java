/*
 * Checks that viewAppInMarket falls back to the web details page for the package when no activity
 * handles the market link.
 */
package co.mellevel.lib.rate.util;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an intent that nothing resolves fails, so the only
        // start that can succeed is the web intent registered below.
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=some.app";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The fake browser answers only this exact URL, so the asserted data string shows which
        // fallback URL the code built.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

        Util.viewAppInMarket(app, "some.app");

        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
