/*
 * Checks that FullNativeAdActivity shows a cached return_app native ad and replaces it with a
 * newly loaded one after a click. The test requests return_app limited to the
 * native_advanced_admob platform and waits until AdLoader holds an ad. It then builds the
 * activity, reads the headline and call-to-action texts, clicks, and waits for the same ad object
 * to load again before a pause and resume.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;

import free.vpn.unblock.proxy.vpnmonster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FullNativeAdActivityTest {

    @Test
    public void anAdmobReturnAdShowsInItsOwnViewAndAfterAClickTheNextOneShows() throws Exception {
        final Activity activity = AdTestSupport.freshStart();
        // as AdLifecycleCallbacks asks for it while the VPN is connected
        new AdLoader.AdRequestBuilder(activity).setPlacementName("return_app").setIncludedPlatforms("native_advanced_admob").build().load();
        idleUntil(() -> AdLoader.getAd(activity, "return_app", false, false) != null);
        final AdmobAdvancedNativeAd ad = (AdmobAdvancedNativeAd) AdLoader.getAd(activity, "return_app");

        ActivityController<FullNativeAdActivity> controller = Robolectric.buildActivity(FullNativeAdActivity.class).setup();
        FullNativeAdActivity page = controller.get();
        View adView = page.findViewById(R.id.admobRootView);
        // Matching headline and call-to-action texts show that the loaded ad was bound into
        // admobRootView's child views.
        assertEquals("AdMob test app", ((TextView) adView.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Install", ((TextView) adView.findViewById(R.id.ad_call_to_action)).getText().toString());

        adView.findViewById(R.id.ad_call_to_action).performClick();
        // Right after the click the ad reports unloaded, and idleUntil waits for the reload. After
        // the pause and resume, a new admobRootView must be shown and the page must stay open.
        assertFalse(ad.isLoaded());
        idleUntil(ad::isLoaded);
        controller.pause().resume();
        assertFalse(page.isFinishing());
        assertNotSame(adView, page.findViewById(R.id.admobRootView));
        assertTrue(page.findViewById(R.id.admobRootView).isShown());
    }
}
