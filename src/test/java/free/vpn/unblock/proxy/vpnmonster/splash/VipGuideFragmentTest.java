/*
 * Shows VipGuideFragment over a plain AppCompatActivity host and checks that its trial button
 * starts the billing flow for vpn_sub_1month_trial. With no purchase set, that flow is logged as
 * not bought. The finally block tears down both host and api even when the assertion fails.
 */
package free.vpn.unblock.proxy.vpnmonster.splash;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import co.mellevel.lib.vip.ApiStandIn;

import free.vpn.unblock.proxy.vpnmonster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipGuideFragmentTest {

    @Test
    public void theTrialButtonStartsTheTrialPurchase() throws Exception {
        ApiStandIn api = new ApiStandIn();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        try {
            // As MainActivity offers it to a free user.
            VipGuideFragment guide = new VipGuideFragment();
            guide.show(host.get().getSupportFragmentManager(), "vip_guide");
            // Idling lets the dialog and its views exist before getDialog() is read.
            shadowOf(Looper.getMainLooper()).idle();
            guide.getDialog().findViewById(R.id.vip_trial_tv).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Exact match on the first BillingClient log line.
            assertEquals("purchase flow for vpn_sub_1month_trial: not bought", ShadowLog.getLogsForTag("BillingClient").get(0).msg);
        } finally {
            host.pause().stop().destroy();
            api.stop();
        }
    }
}
