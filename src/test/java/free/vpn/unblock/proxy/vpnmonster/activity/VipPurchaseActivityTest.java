/*
 * Exercises VipPurchaseActivity through unpaid, verified, refused and badly signed subscription
 * purchases, and checks its prices in both layout variants. setUp starts ApiStandIn, makes a fresh
 * key pair whose public half becomes the IAB_APPKEY meta-data, and clears the subscription
 * purchases. Purchases signed with that pair pass the signature check; one signed with another
 * pair is dropped. The "show_vip_product_type" preference, 1 or 2, decides which monthly row and
 * which SKU a test uses. tearDown destroys any open screen and clears the purchases again, so none
 * carry into the next test.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.ApiStandIn;
import co.mellevel.lib.vip.PlayKeys;
import co.mellevel.lib.vip.billing.OrderManager;

import com.android.billingclient.api.BillingClient;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchase screen against the billing stand-in (nothing paid unless the test puts a signed
 * purchase in) and the API stand-in (which verifies only the orders the test tells it of).
 */
@RunWith(RobolectricTestRunner.class)
public class VipPurchaseActivityTest {
    private ApiStandIn api;
    private ActivityController<VipPurchaseActivity> controller;
    private KeyPair appKey;

    @Before
    public void setUp() throws Exception {
        api = new ApiStandIn();
        appKey = PlayKeys.newPair();
        ApiStandIn.setMetaData("IAB_APPKEY", PlayKeys.publicKey(appKey));
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS);
    }

    @After
    public void tearDown() throws Exception {
        // Guarded because controller is set only once open() has run.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS);
        api.stop();
    }

    /**
     * Opens the screen in the layout variant the app drew at its start.
     */
    private VipPurchaseActivity open() {
        controller = Robolectric.buildActivity(VipPurchaseActivity.class).setup();
        // Runs work queued on the main looper, so the returned screen has settled.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Opens the screen in the given layout variant.
     */
    private VipPurchaseActivity open(int variant) {
        // Writing the preference before the screen is built makes it show this variant instead of
        // the one drawn at app start.
        PrefsUtil.putInt2(RuntimeEnvironment.getApplication(), "show_vip_product_type", variant);
        return open();
    }

    private static int variant() {
        return PrefsUtil.getInt2(RuntimeEnvironment.getApplication(), "show_vip_product_type");
    }

    /**
     * The monthly plan of the variant the app drew: A's plain one or B's with the trial.
     */
    private static int monthlyPlan() {
        return variant() == 1 ? R.id.layout_monthly_item : R.id.layout_monthly_trial_item;
    }

    private static String text(VipPurchaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCataloguePricesInBothVariants() throws Exception {
        // The variant the app drew at its start, then the other one.
        int drawn = variant();
        assertPlans(open(), drawn);
        // Destroyed before reopening, because open() overwrites controller and tearDown would only
        // destroy the second screen.
        controller.pause().stop().destroy();
        // 3 - drawn swaps 1 and 2, which gives the other variant.
        assertPlans(open(3 - drawn), 3 - drawn);
    }

    private static void assertPlans(VipPurchaseActivity activity, int variant) {
        // Checks a view found only in that variant: tv_free_trial_item for variant 1,
        // layout_monthly_trial_item for variant 2.
        assertNotNull(activity.findViewById(variant == 1 ? R.id.tv_free_trial_item : R.id.layout_monthly_trial_item));
        assertEquals("US$5.99/month", text(activity, R.id.tv_monthly_price));
        assertEquals("US$3.0/month", text(activity, R.id.tv_year_price));
    }

    @Test
    public void aPurchaseFlowThatEndsUnpaidLeavesTheUserFree() throws Exception {
        VipPurchaseActivity activity = open();
        activity.findViewById(monthlyPlan()).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The SKU follows the variant: vpn_sub_month for 1, vpn_sub_month_try_b otherwise.
        String sku = variant() == 1 ? "vpn_sub_month" : "vpn_sub_month_try_b";
        // With no purchase set, the first BillingClient log line reports this SKU as not bought.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").get(0).msg.contains(sku + ": not bought"));
        assertFalse(VpnData.isVipUser());
        assertNull(activity.findViewById(R.id.layout_vip_info));
        // Nothing bought means no /purchase/ request reaches the API.
        assertFalse(api.output().contains("/purchase/"));
    }

    @Test
    public void aSignedPurchaseTheServerVerifiesShowsTheVipInfo() throws Exception {
        // 30 days ahead. The 1000L turns the product into a long: 30 * 24 * 3600 * 1000 is
        // 2,592,000,000, which is past Integer.MAX_VALUE.
        long expiry = System.currentTimeMillis() + 30 * 24 * 3600 * 1000L;
        // The order is registered with api before the purchase is set, so verification of token-1
        // succeeds.
        api.order("token-1", expiry, true);
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, PlayKeys.purchase(appKey, "vpn_sub_month", "token-1"));
        VipPurchaseActivity activity = open();
        // Waits for the VIP info block, which appears only after verification has finished.
        ApiStandIn.await(() -> activity.findViewById(R.id.layout_vip_info) != null);

        assertTrue(VpnData.isVipUser());
        assertEquals("1-month VIP", text(activity, R.id.tv_vip_type));
        // The end date is the expiry formatted as MMM dd, yyyy under Locale.US.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(expiry)), text(activity, R.id.tv_end_time));
        assertEquals("ON", text(activity, R.id.tv_auto_renew_status));
        assertEquals("Renews on", text(activity, R.id.tv_auto_renew));
    }

    @Test
    public void aSignedPurchaseTheServerRefusesLeavesTheUserFreeWithTheRetryDialog() throws Exception {
        VipPurchaseActivity activity = open();
        // BillingAgent's dialogs show once the user has started a purchase flow.
        activity.findViewById(monthlyPlan()).performClick();
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, PlayKeys.purchase(appKey, "vpn_sub_month", "token-1"));
        // Pausing and resuming makes the screen read the purchases again and pick up the one just
        // set. api was not told of token-1, so it refuses the order.
        controller.pause().resume();
        ApiStandIn.await(() -> ShadowDialog.getLatestDialog() != null && "We could not confirm your payment with our server."
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));

        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The refusal shows in api's output as a 402 for /purchase/.
        assertTrue(api.output().contains("/purchase/ -> 402"));
        assertFalse(VpnData.isVipUser());
        assertNull(activity.findViewById(R.id.layout_vip_info));
        // token-1 is not recorded as a verified order.
        assertFalse(OrderManager.isVerifiedOrder(activity, "token-1"));
    }

    @Test
    public void aPurchaseWithAWrongSignatureIsDroppedBeforeAnyRequest() throws Exception {
        VipPurchaseActivity activity = open();
        // Signed with a new pair, so the signature does not match IAB_APPKEY.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, PlayKeys.purchase(PlayKeys.newPair(), "vpn_sub_month", "token-2"));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // A verification started for it would have stamped its token in the billing prefs.
        assertFalse(activity.getSharedPreferences(OrderManager.PREF_FILE_BILLING, Context.MODE_PRIVATE).contains("token-2"));
        assertFalse(api.output().contains("/purchase/"));
        assertFalse(VpnData.isVipUser());
    }
}
