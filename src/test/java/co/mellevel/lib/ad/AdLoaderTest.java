/*
 * Checks AdLoader's placements: which platforms each one builds, preloading, serial fallback,
 * sharing and releasing ads, and the lock on failed loads. Each test starts from the activity that
 * AdTestSupport.freshStart returns. It may set remote config JSON with remoteConfig, where
 * ad_placement lists entry names per placement and id_config gives each entry a type and an id. It
 * then builds placements through AdHelper or AdRequestBuilder and runs the main looper with
 * idleUntil until the expected ad state appears. getPlacementAdList shows each placement's ads in
 * config order, and getAd returns only a loaded ad.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.os.Looper;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.CTNativeAd;
import co.mellevel.lib.ad.native_ad.DuNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.utils.VpnData;

import free.vpn.unblock.proxy.vpnmonster.util.AdHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static co.mellevel.lib.ad.AdTestSupport.remoteConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = AdTestSupport.freshStart();
    }

    @Test
    public void initBuildsTheAppsPlacementsFromTheShippedConfig() {
        AdHelper.initAds(RuntimeEnvironment.getApplication());
        AdHelper.loadAd(activity, "splash");

        // With no remote override, AdHelper's shipped config sets each placement's platform list,
        // shown in load order.
        assertEquals("[native_advanced_admob, native_fb, native_ct]", platforms("splash"));
        assertEquals("[native_advanced_admob, native_fb, full_admob]", platforms("return_app"));
        assertEquals("[native_advanced_admob, native_fb, native_du]", platforms("connected_native"));
        assertEquals("[native_fb, native_du]", platforms("disconnect_native"));
        assertEquals("[native_fb, native_du]", platforms("vpn_vip_connected"));
        assertEquals("[native_fb, native_du]", platforms("vpn_vip_disconnected"));
    }

    @Test
    public void aPlacementPreloadsAndGetAdReturnsItsLoadedAdButNotForVipUsers() throws Exception {
        AdHelper.initAds(RuntimeEnvironment.getApplication());
        AdHelper.loadAd(activity, "splash");
        // Right after loadAd nothing is loaded yet; the ad arrives only while the looper runs.
        assertNull(AdLoader.getAd(activity, "splash"));
        idleUntil(() -> AdLoader.getAd(activity, "splash") != null);
        AdmobAdvancedNativeAd ad = (AdmobAdvancedNativeAd) AdLoader.getAd(activity, "splash");
        assertEquals("AdMob test app", ad.adTitle);

        activity = AdTestSupport.freshStart();
        // The second half starts again with a user holding 3600 s of VIP time. The same load then
        // leaves splash without an ad.
        ProductTypeManager.init(RuntimeEnvironment.getApplication());
        VpnData.user = new VpnUser();
        VpnData.user.getVipInfo().setRemainTime(3600);
        AdHelper.initAds(RuntimeEnvironment.getApplication());
        AdHelper.loadAd(activity, "splash");
        idleUntil(() -> true);
        assertNull(AdLoader.getAd(activity, "splash"));
    }

    @Test
    public void whenOnePlatformErrorsASerialPlacementFallsThroughToTheNext() throws Exception {
        remoteConfig("com_config", "{\"ad_placement\": {\"return_app\": {\"config\": [\"ct\", \"du\"]}},"
                + " \"id_config\": {\"ct\": {\"type\": \"native_ct\", \"id\": \"\"}, \"du\": {\"type\": \"native_du\", \"id\": \"7\"}}}");
        // With setConcurrent(false) the ads load one at a time: only the first is loading and the
        // second waits its turn.
        new AdLoader.AdRequestBuilder(activity).setPlacementName("return_app").setConcurrent(false).build().load();
        List<BaseAd> ads = AdLoader.getPlacementAdList("return_app");
        assertTrue(ads.get(0).isLoading());
        assertFalse(ads.get(1).isLoading());

        idleUntil(() -> AdLoader.getAd(activity, "return_app") != null);
        assertTrue(AdLoader.getAd(activity, "return_app") instanceof DuNativeAd);
        // The ct ad ended without loading, so the placement moved on to du, which supplied the ad.
        assertFalse(ads.get(0).isLoaded());
    }

    @Test
    public void withoutFacebookASerialPlacementPassesItsFacebookAd() throws Exception {
        remoteConfig("com_config", "{\"ad_placement\": {\"return_app\": {\"config\": [\"fb\", \"ct\"]}},"
                + " \"id_config\": {\"fb\": {\"type\": \"native_fb\", \"id\": \"f\"}, \"ct\": {\"type\": \"native_ct\", \"id\": \"c\"}}}");
        // Without installFacebook in this test, the fb entry is passed over without loading and
        // the chain moves to the CT ad.
        new AdLoader.AdRequestBuilder(activity).setPlacementName("return_app").setConcurrent(false).build().load();
        idleUntil(() -> AdLoader.getAd(activity, "return_app") instanceof CTNativeAd);
        assertFalse(AdLoader.getPlacementAdList("return_app").get(0).isLoading());
    }

    @Test
    public void aSerialChainEndsAtItsLastAdWhenTwoShareAPlatform() throws Exception {
        remoteConfig("com_config", "{\"ad_placement\": {\"return_app\": {\"config\": [\"fb1\", \"ct\", \"fb2\"]}},"
                + " \"id_config\": {\"fb1\": {\"type\": \"native_fb\", \"id\": \"f1\"}, \"ct\": {\"type\": \"native_ct\", \"id\": \"\"},"
                + " \"fb2\": {\"type\": \"native_fb\", \"id\": \"f2\"}}}");
        // Without Facebook both Facebook ads are passed; the CloudTech one has no fill.
        new AdLoader.AdRequestBuilder(activity).setPlacementName("return_app").setConcurrent(false).build().load();
        // Index 1 is the CT entry; both fb entries are passed over, so it is the one loading.
        BaseAd ct = AdLoader.getPlacementAdList("return_app").get(1);
        assertTrue(ct.isLoading());

        idleUntil(() -> !ct.isLoading());
        // One more second of looper time shows that nothing restarts the CT ad after the chain has
        // ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ct.isLoading());
    }

    @Test
    public void placementsKeepTheAdTheyShareAndReleaseHoldLetsTheNextLoadBuildThemAgain() throws Exception {
        // With Facebook installed, the full_fb ads here can load.
        AdTestSupport.installFacebook();
        // The interstitial's id is also a later placement's weighted entry, which loses the roll.
        ReflectionHelpers.setStaticField(AdConfigManager.class, "randomRatio", 50);
        remoteConfig("com_config", "{\"ad_placement\": {\"splash\": {\"config\": [\"full\"]}, \"return_app\": {\"config\": [\"weighted\"]}},"
                + " \"id_config\": {\"full\": {\"type\": \"full_fb\", \"id\": \"x\"},"
                + " \"weighted\": {\"type\": \"full_fb\", \"id\": \"x\", \"placement_ratio\": 10}}}");
        new AdLoader.AdRequestBuilder(activity).setPlacementName("splash").build().load();
        idleUntil(() -> AdLoader.getAd(activity, "splash") != null);
        // return_app stays empty: its only entry uses the same id as the splash ad and did not win
        // the roll.
        assertTrue(AdLoader.getPlacementAdList("return_app").isEmpty());

        // releaseHold drops the held splash ad, so getAd returns null until a new load builds the
        // placement again.
        AdLoader.releaseHold();
        assertNull(AdLoader.getAd(activity, "splash"));
        new AdLoader.AdRequestBuilder(activity).setPlacementName("splash").build().load();
        idleUntil(() -> AdLoader.getAd(activity, "splash") != null);
    }

    @Test
    public void aFacebookAdWithoutFillIsNotAskedAgainWhileTheRemoteLockHolds() throws Exception {
        AdTestSupport.installFacebook();
        remoteConfig("com_config", "{\"ad_placement\": {\"disconnect_native\": {\"config\": [\"fb\"]}},"
                + " \"id_config\": {\"fb\": {\"type\": \"native_fb\", \"id\": \"\"}}}");
        // This limit locks a Facebook ad for 600 s after a no-fill.
        remoteConfig("ad_load_error_limits", "{\"facebook\": {\"lock_secs_no_fill\": 600}}");
        AdHelper.initAds(RuntimeEnvironment.getApplication());
        AdHelper.loadAd(activity, "disconnect_native");
        FbNativeAd fb = (FbNativeAd) AdLoader.getPlacementAdList("disconnect_native").get(0);
        idleUntil(() -> !fb.isLoading());

        assertTrue(fb.isAdLocked());
        // While the lock holds, a second loadAd does not set the fb ad loading.
        AdHelper.loadAd(activity, "disconnect_native");
        assertFalse(fb.isLoading());
    }

    /**
     * Joins each ad's platform in placement order with List.toString, giving text such as
     * "[native_fb, native_du]".
     */
    private static String platforms(String placement) {
        List<String> platforms = new ArrayList<>();
        for (BaseAd ad : AdLoader.getPlacementAdList(placement)) {
            platforms.add(ad.getPlatform());
        }
        return platforms.toString();
    }
}
