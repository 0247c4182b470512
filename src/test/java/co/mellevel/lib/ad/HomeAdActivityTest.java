/*
 * Tests the house interstitial of the "return_app" placement from load through show, close,
 * install report and ready event. setUp configures one house app and one "full_home" id, loads the
 * placement and waits for its ad. Each test then calls show(), which builds HomeAdActivity from
 * the Intent the ad started. The tests rely on setUp calling freshStart and startStatSession
 * first, since the install and ready events are read back from the FlurryAgent log that
 * startStatSession clears.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import co.mellevel.lib.ad.base.AdInstalledBroadcastReceiver;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.interstitial.HomeFullAd;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static co.mellevel.lib.ad.AdTestSupport.remoteConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAdActivityTest {
    private Activity activity;
    /**
     * Set anew by setUp for each test; the cast to HomeFullAd holds because id_config maps the
     * placement's only id "home" to type "full_home".
     */
    private HomeFullAd ad;

    /**
     * A house interstitial for an app that is not installed, loaded in "return_app".
     */
    @Before
    public void setUp() throws Exception {
        // freshStart must come first: it empties com_config and home_ad_config, which the two
        // remoteConfig calls below then fill.
        activity = AdTestSupport.freshStart();
        // Started before the load, so events logged while loading and showing land in the log that
        // statEvents reads.
        AdTestSupport.startStatSession();
        // The icon and image point at drawables in the app's own resources, so Glide loads them
        // from the package rather than the network.
        String res = "android.resource://" + activity.getPackageName() + "/drawable/";
        // One house app for "return_app"; the install test broadcasts its package
        // com.example.game, and content_id game1 must appear in the install event.
        remoteConfig("home_ad_config", "{\"return_app\": [{\"app_pkg_name\": \"com.example.game\", \"content_id\": \"game1\","
                + " \"ad_name\": \"Example Game\", \"ad_desc\": \"Play it now\", \"action\": \"Install\","
                + " \"icon_url\": \"" + res + "standin_ad_icon\", \"icon_name\": \"game1_icon.png\","
                + " \"image_url\": \"" + res + "standin_ad_image\", \"image_name\": \"game1_image.png\","
                + " \"ad_click\": \"https://store.example/game1\"}]}");
        // The placement has the single id "home", so the ad it yields can only be the house one.
        remoteConfig("com_config", "{\"ad_placement\": {\"return_app\": {\"config\": [\"home\"]}},"
                + " \"id_config\": {\"home\": {\"type\": \"full_home\", \"id\": \"home\"}}}");
        // getAd stays null until this load finishes, so idleUntil polls it while running the main
        // looper.
        new AdLoader.AdRequestBuilder(activity).setPlacementName("return_app").setConcurrent(false).build().load();
        idleUntil(() -> AdLoader.getAd(activity, "return_app") != null);
        ad = (HomeFullAd) AdLoader.getAd(activity, "return_app");
    }

    /**
     * Returns the page built from the started Intent; the Intent must carry the placement name
     * "return_app" in its ad_placement extra.
     */
    private ActivityController<HomeAdActivity> show() {
        assertTrue(ad.show());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("return_app", started.getStringExtra("ad_placement"));
        return Robolectric.buildActivity(HomeAdActivity.class, started).setup();
    }

    @Test
    public void aHouseInterstitialShowsInHomeAdActivityAndCloses() {
        final boolean[] closed = {false};
        ad.setAdListener(new AdListenerAdapter() {
            @Override
            public void onClose() {
                closed[0] = true;
            }
        });
        // The page takes the name and action text from the config entry, and the ad stays loaded
        // while its page is open.
        HomeAdActivity page = show().get();
        assertEquals("Example Game", ((TextView) page.findViewById(R.id.textViewAppName)).getText().toString());
        assertEquals("Install", ((TextView) page.findViewById(R.id.textViewAction)).getText().toString());
        assertTrue(ad.isLoaded());

        // The close image fires the listener's onClose and finishes the page.
        page.findViewById(R.id.closeAdImageView).performClick();
        assertTrue(closed[0]);
        assertTrue(page.isFinishing());
    }

    @Test
    public void anInstallIsReportedForAPackageWhoseHouseAdWasClickedWithinHalfAnHour() {
        HomeAdActivity page = show().get();
        // The action text starts an Intent whose data is the entry's ad_click address.
        page.findViewById(R.id.textViewAction).performClick();
        assertEquals(Uri.parse("https://store.example/game1"), shadowOf(page).getNextStartedActivity().getData());

        // as the manifest's receiver gets it (Robolectric keeps the action of its filter, not the scheme)
        AdInstalledBroadcastReceiver receiver = new AdInstalledBroadcastReceiver();
        // A package that was not clicked logs no install_success event.
        receiver.onReceive(page, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        assertTrue(AdTestSupport.statEvents("install_success").isEmpty());

        receiver.onReceive(page, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        List<String> installs = AdTestSupport.statEvents("install_success");
        assertEquals(1, installs.size());
        // statEvents cuts the "event " prefix, so the string begins with the event name, then its
        // parameters in braces.
        assertTrue(installs.get(0).startsWith("sdk1001_home_app_install_success {"));
        assertTrue(installs.get(0).contains("pkg_name=com.example.game") && installs.get(0).contains("content_id=game1"));
    }

    @Test
    public void theReadyEventIsSentOnceADayThoughTheAdIsPolledOften() {
        // Polled twice here, yet only one ready event is in the log.
        ad.isLoaded();
        ad.isLoaded();
        assertEquals(1, AdTestSupport.statEvents("sdk101_home_app_ready_to_show").size());
    }
}
