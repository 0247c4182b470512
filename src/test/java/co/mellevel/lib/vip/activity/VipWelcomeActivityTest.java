/*
 * Drives the free-VIP welcome screen and the VIP screen against an ApiStandIn that is started
 * before each test. A user without a subscription sees an unchecked feature and both plan prices.
 * A click on the screen's ad leads to the install tip once the store's process is in the
 * foreground and overlays are allowed. A purchase signed with a test key and known to the server
 * shows its end date and auto-renew state. Teardown closes the VIP screen, clears the test
 * purchases and stops the server process.
 */
package co.mellevel.lib.vip.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdTestSupport;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.ApiStandIn;
import co.mellevel.lib.vip.PlayKeys;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.view.InstallAdTipView;

import com.android.billingclient.api.BillingClient;

import free.vpn.unblock.proxy.vpnmonster.util.AdHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The free-VIP welcome dialog leads to the VIP screen, which shows the user's state as the API
 * stand-in has it: a free user, offered the plans at the store's prices, or a subscriber.
 */
@RunWith(RobolectricTestRunner.class)
public class VipWelcomeActivityTest {
    /**
     * The no-argument constructor also resets the library's static agents, user and observers, and
     * waits for the app's start checks, so each test begins with an activated user.
     */
    private ApiStandIn api;
    /**
     * Kept as a field so tearDown can take the VIP screen through pause, stop and destroy even
     * after a failed assertion; it stays null when a test never builds the screen.
     */
    private ActivityController<VipMainActivity> main;

    @Before
    public void setUp() throws Exception {
        api = new ApiStandIn();
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        // Passing no purchases leaves the subscription list empty, so the purchase set by the
        // subscription test does not reach the next test.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS);
        api.stop();
    }

    @Test
    public void theWelcomeOpensTheVipScreenWithTheUsersState() {
        // The free_vip extra makes the welcome screen show the free-days text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipWelcomeActivity.class).putExtra("free_vip", true);
        VipWelcomeActivity welcome = Robolectric.buildActivity(VipWelcomeActivity.class, intent).setup().get();
        assertEquals("You got 2 days of free VIP!", ((TextView) welcome.findViewById(R.id.vip_days_tv)).getText().toString());

        // The enjoy button finishes the welcome screen; the intent it started is taken from the
        // shadow to build VipMainActivity, so the VIP screen gets the same extras.
        welcome.findViewById(R.id.vip_enjoy_tv).performClick();
        assertTrue(welcome.isFinishing());
        main = Robolectric.buildActivity(VipMainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        // Lets the work posted during setup finish before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        VipMainActivity vip = main.get();

        // With no purchase, the first feature is unchecked, the subscription info is hidden and
        // the month plan is offered.
        assertFalse(((CheckedTextView) vip.findViewById(R.id.textViewFeature1)).isChecked());
        assertEquals(View.GONE, vip.findViewById(R.id.sub_info_layout).getVisibility());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.buy_month_layout).getVisibility());
        assertEquals("US$5.99/month", ((TextView) vip.findViewById(R.id.vip_month_price_tv)).getText().toString());
        assertEquals("US$3.00/month", ((TextView) vip.findViewById(R.id.vip_year_price_tv)).getText().toString());
    }

    @Test
    public void aClickOnTheScreensAdShowsTheInstallTipOverThePlayStoreWhenOverlaysAreAllowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ad the app loaded for the VIP screen, from a fresh ad library; the user stays.
        VpnUser user = VpnData.user;
        // freshStart replaces the ad library state, so the user the server activated is saved
        // before the call and put back after it.
        Activity activity = AdTestSupport.freshStart();
        VpnData.user = user;
        AdHelper.loadAd(activity, "vpn_vip_disconnected");
        // The VIP screen is built only after AdLoader holds an ad for the scene, so its ad
        // fragment has an ad to show.
        AdTestSupport.idleUntil(() -> AdLoader.getAd(activity, "vpn_vip_disconnected", false, false) != null);
        main = Robolectric.buildActivity(VipMainActivity.class).setup();
        View ad = main.get().getSupportFragmentManager().findFragmentById(R.id.vip_ad_fragment).getView();
        // The click is made only once the try layout inside the ad view is visible.
        AdTestSupport.idleUntil(() -> ad.findViewById(R.id.vip_try_layout).getVisibility() == View.VISIBLE);
        ad.performClick();

        // The ad took the user to the store, and the user lets the app draw over other apps.
        ActivityManager.RunningAppProcessInfo store = new ActivityManager.RunningAppProcessInfo("com.android.vending", 2, new String[]{"com.android.vending"});
        // The store's process is marked as foreground through importance and the processState
        // field, and the shadow ActivityManager reports it as the only running process.
        store.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ReflectionHelpers.setField(store, "processState", 2);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(store));
        // Both conditions are set after the click, and the five-second idle gives the delayed
        // check time to see them.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A non-null parent shows the tip view was attached to a window.
        assertNotNull(InstallAdTipView.getInstance(app).getParent());
    }

    @Test
    public void theVipScreenShowsASubscriptionTheServerVerifies() throws Exception {
        // A fresh RSA pair for this test; its public half becomes IAB_APPKEY, so only purchases
        // signed with its private half verify.
        KeyPair appKey = PlayKeys.newPair();
        ApiStandIn.setMetaData("IAB_APPKEY", PlayKeys.publicKey(appKey));
        // 365 * 24 * 3600 is 31,536,000, and the L on 1000L makes the product a long:
        // 31,536,000,000 ms, one year ahead.
        long expiry = System.currentTimeMillis() + 365 * 24 * 3600 * 1000L;
        // The server learns of token-1 with this expiry and auto-renew flag, and the billing
        // client returns a purchase with the same token, so the server can match the two.
        api.order("token-1", expiry, true);
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, PlayKeys.purchase(appKey, "vpn_sub_year1", "token-1"));
        main = Robolectric.buildActivity(VipMainActivity.class).setup();
        VipMainActivity vip = main.get();
        // Verification runs in the background against the server, so the test polls, for up to a
        // minute, until the subscription info shows.
        ApiStandIn.await(() -> vip.findViewById(R.id.sub_info_layout).getVisibility() == View.VISIBLE);

        assertTrue(((CheckedTextView) vip.findViewById(R.id.textViewFeature1)).isChecked());
        assertEquals(View.GONE, vip.findViewById(R.id.buy_month_layout).getVisibility());
        // Same pattern and US locale as the screen's end date; "ON" reflects the autoRenewing true
        // given to order.
        assertEquals(new SimpleDateFormat("MMM dd,yyyy", Locale.US).format(new Date(expiry)),
                ((TextView) vip.findViewById(R.id.time_end_tv)).getText().toString());
        assertEquals("ON", ((TextView) vip.findViewById(R.id.auto_renew_tv)).getText().toString());
    }
}
