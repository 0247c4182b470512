package co.mellevel.lib.ad;

import android.app.Activity;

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

import java.util.ArrayList;
import java.util.List;

import static co.mellevel.lib.ad.AdTestSupport.idleUntil;
import static co.mellevel.lib.ad.AdTestSupport.remoteConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        assertNull(AdLoader.getAd(activity, "splash"));
        idleUntil(() -> AdLoader.getAd(activity, "splash") != null);
        AdmobAdvancedNativeAd ad = (AdmobAdvancedNativeAd) AdLoader.getAd(activity, "splash");
        assertEquals("AdMob test app", ad.adTitle);

        activity = AdTestSupport.freshStart();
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
        new AdLoader.AdRequestBuilder(activity).setPlacementName("return_app").setConcurrent(false).build().load();
        List<BaseAd> ads = AdLoader.getPlacementAdList("return_app");
        assertTrue(ads.get(0).isLoading());
        assertFalse(ads.get(1).isLoading());

        idleUntil(() -> AdLoader.getAd(activity, "return_app") != null);
        assertTrue(AdLoader.getAd(activity, "return_app") instanceof DuNativeAd);
        assertFalse(ads.get(0).isLoaded());
    }

    @Test
    public void withoutFacebookASerialPlacementPassesItsFacebookAd() throws Exception {
        remoteConfig("com_config", "{\"ad_placement\": {\"return_app\": {\"config\": [\"fb\", \"ct\"]}},"
                + " \"id_config\": {\"fb\": {\"type\": \"native_fb\", \"id\": \"f\"}, \"ct\": {\"type\": \"native_ct\", \"id\": \"c\"}}}");
        new AdLoader.AdRequestBuilder(activity).setPlacementName("return_app").setConcurrent(false).build().load();
        idleUntil(() -> AdLoader.getAd(activity, "return_app") instanceof CTNativeAd);
        assertFalse(AdLoader.getPlacementAdList("return_app").get(0).isLoading());
    }

    @Test
    public void aFacebookAdWithoutFillIsNotAskedAgainWhileTheRemoteLockHolds() throws Exception {
        AdTestSupport.installFacebook();
        remoteConfig("com_config", "{\"ad_placement\": {\"disconnect_native\": {\"config\": [\"fb\"]}},"
                + " \"id_config\": {\"fb\": {\"type\": \"native_fb\", \"id\": \"\"}}}");
        remoteConfig("ad_load_error_limits", "{\"facebook\": {\"lock_secs_no_fill\": 600}}");
        AdHelper.initAds(RuntimeEnvironment.getApplication());
        AdHelper.loadAd(activity, "disconnect_native");
        FbNativeAd fb = (FbNativeAd) AdLoader.getPlacementAdList("disconnect_native").get(0);
        idleUntil(() -> !fb.isLoading());

        assertTrue(fb.isAdLocked());
        AdHelper.loadAd(activity, "disconnect_native");
        assertFalse(fb.isLoading());
    }

    private static String platforms(String placement) {
        List<String> platforms = new ArrayList<>();
        for (BaseAd ad : AdLoader.getPlacementAdList(placement)) {
            platforms.add(ad.getPlatform());
        }
        return platforms.toString();
    }
}
