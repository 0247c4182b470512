/*
 * Opens the price-off VIP screen with an ApiStandIn running. It checks the two offer prices, the
 * confirmation asked for on back, and that a purchase made here is logged as an analytics event.
 * setUp starts api before building the screen, and tearDown destroys the screen before stopping
 * api.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.mellevel.lib.vip.ApiStandIn;
import co.mellevel.lib.vip.utils.VipConstant;
import co.mellevel.lib.vip.utils.VipUtil;

import free.vpn.unblock.proxy.vpnmonster.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipPriceOffActivityTest {
    private ApiStandIn api;
    private ActivityController<VipPriceOffActivity> controller;

    @Before
    public void setUp() throws Exception {
        api = new ApiStandIn();
        controller = Robolectric.buildActivity(VipPriceOffActivity.class).setup();
        // Lets work posted to the main looper during setup finish before the tests read the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        api.stop();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothOffersAndAsksBeforeQuitting() {
        // The store's price, after a struck-through reference price of twice as much.
        assertEquals(" US$11.98/month US$5.99/month", text(R.id.tv_monthly_price));
        // Same layout for the yearly offer: 2.98 is twice 1.49.
        assertEquals(" US$2.98/month US$1.49/month", text(R.id.tv_yearly_price));

        VipPriceOffActivity activity = controller.get();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back only raises the dialog. The activity finishes after the positive button is pressed
        // and the looper has run.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPurchaseMadeHereIsCounted() {
        VipPriceOffActivity activity = controller.get();
        // The yearly plan is chosen first, so the success broadcast below is logged with
        // type_c=12months.
        activity.findViewById(R.id.layout_yearly_item).performClick();
        // What BillingAgent sends once a purchase is on its way to verification.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(
                new Intent(VipUtil.getVipAction(activity, VipConstant.BROADCAST_PLAY_BUY_SUCCESSFUL)));
        shadowOf(Looper.getMainLooper()).idle();

        boolean counted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            // Any line of the FlurryAgent log that names the event and carries the plan property
            // counts.
            counted |= item.msg.startsWith("event vip_off_succ ") && item.msg.contains("type_c=12months");
        }
        assertTrue(counted);
    }
}
