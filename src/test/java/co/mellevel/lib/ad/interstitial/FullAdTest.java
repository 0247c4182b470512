/*
 * Tests interstitials of the "return_app" placement. Two tests load an AdMob and a Facebook
 * interstitial, show each in its network's Activity and close it with Back. On the way they check
 * the listener callbacks and AdConfigManager.fullAdDisplaying. A third test checks that a refused
 * AdMob request is asked once more before the listener hears an error and the placement falls back
 * to its next ad. Every test starts with freshStart, which clears the static placements and remote
 * config that earlier tests leave behind.
 */
package co.mellevel.lib.ad.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.CTNativeAd;

import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static co.mellevel.lib.ad.AdTestSupport.remoteConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullAdTest {

    @Test
    public void anAdmobInterstitialShowsInItsActivityAndCloses() throws Exception {
        Activity activity = AdTestSupport.freshStart();
        showAndClose(activity, "full_admob", AdActivity.class);
    }

    @Test
    public void aFacebookInterstitialShowsInItsActivityAndCloses() throws Exception {
        Activity activity = AdTestSupport.freshStart();
        // Registers the Facebook app's package before loading; only the Facebook test does so.
        AdTestSupport.installFacebook();
        showAndClose(activity, "full_fb", AudienceNetworkActivity.class);
    }

    @Test
    public void aRefusedAdmobRequestIsAskedOnceMoreBeforeTheListenerHearsAndThePlacementMovesOn() throws Exception {
        Activity activity = AdTestSupport.freshStart();
        // The stand-in refuses an empty id as an invalid request, which is retried once.
        remoteConfig("com_config", "{\"ad_placement\": {\"return_app\": {\"config\": [\"full\", \"ct\"]}},"
                + " \"id_config\": {\"full\": {\"type\": \"full_admob\", \"id\": \"\"}, \"ct\": {\"type\": \"native_ct\", \"id\": \"c\"}}}");
        // Loads the two ids one after the other, in the order the config lists them.
        new AdLoader.AdRequestBuilder(activity).setPlacementName("return_app").setConcurrent(false).build().load();
        // The list follows config order: index 0 is the AdMob ad, index 1 the native one.
        List<BaseAd> ads = AdLoader.getPlacementAdList("return_app");
        final int[] errors = {0};
        ads.get(0).setAdListener(new AdListenerAdapter() {
            @Override
            public void onError() {
                errors[0]++;
            }
        });

        // After 400 ms the AdMob ad is still loading and the native one has not started. The first
        // refusal was therefore retried rather than reported, and non-concurrent loading holds the
        // second ad back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(ads.get(0).isLoading());
        assertFalse(ads.get(1).isLoading());
        idleUntil(() -> AdLoader.getAd(activity, "return_app") != null);
        // Exactly one error reaches the listener, after the retry also fails; the placement's ad
        // then comes from the native id.
        assertEquals(1, errors[0]);
        assertTrue(AdLoader.getAd(activity, "return_app") instanceof CTNativeAd);
    }

    /**
     * Loads the placement's one interstitial, shows it as the return-to-app ad is shown, and closes
     * its page with Back.
     */
    private static void showAndClose(final Activity activity, String type, Class<? extends Activity> page) throws Exception {
        // One id of the given type, so getAd can only return that interstitial.
        remoteConfig("com_config", "{\"ad_placement\": {\"return_app\": {\"config\": [\"full\"]}},"
                + " \"id_config\": {\"full\": {\"type\": \"" + type + "\", \"id\": \"x\"}}}");
        new AdLoader.AdRequestBuilder(activity).setPlacementName("return_app").setConcurrent(false).build().load();
        idleUntil(() -> AdLoader.getAd(activity, "return_app") != null);
        BaseAd ad = AdLoader.getAd(activity, "return_app");
        final boolean[] shownClosed = {false, false};
        ad.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdDisplayed() {
                shownClosed[0] = true;
            }

            @Override
            public void onClose() {
                shownClosed[1] = true;
            }
        });

        // show starts the network's Activity instead of drawing itself; the test builds that
        // Activity from the started Intent to play the display.
        assertTrue(ad.show());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(page.getName(), started.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page, started).setup();
        // Setting the page up fires onAdDisplayed, and fullAdDisplaying stays true while the page
        // is open.
        assertTrue(shownClosed[0]);
        assertTrue(AdConfigManager.fullAdDisplaying);

        // Back, then the rest of the life cycle. Afterwards onClose has run, the flag is cleared
        // and the ad is spent, so isLoaded is false.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(shownClosed[1]);
        assertFalse(AdConfigManager.fullAdDisplaying);
        assertFalse(ad.isLoaded());
    }
}
