/*
 * Covers bonus granting. When an ad-install broadcast follows an armed VIP ad scene, the app posts
 * a trial_vip bonus to ApiStandIn. If the server grants it, a free-VIP notification appears and
 * the user's remaining seconds grow. If the server refuses, the bonus is kept in the billing
 * preferences for a retry. Bonuses started without a user are merged per action in the same
 * preference set.
 */
package co.mellevel.lib.vip.billing;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.ApiStandIn;
import co.mellevel.lib.vip.engine.NotificationHelper;
import co.mellevel.lib.vip.receiver.DuappsAdReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BonusThreadTest {

    @Test
    public void anAdInstallAfterTheAdClickPostsTheBonusAndAddsWhatTheServerGrants() throws Exception {
        ApiStandIn api = new ApiStandIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            assertFalse(VpnData.isVipUser());
            // The server is told to grant 2 days, 172,800 seconds, of trial_vip to the user id the
            // constructor waited for.
            api.bonus(VpnData.user.mVpnId, "trial_vip", 2 * 24 * 3600);
            // VipAdFragment arms the free VIP when its ad is clicked; the ad SDK reports the install.
            DuappsAdReceiver.setShowScene("vpn_vip_disconnected", true);
            // Sent after the scene is armed, so the receiver links the install to the VIP ad.
            app.sendBroadcast(new Intent("com.duapps.ad.ACTION_INSTALL"));

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The bonus request runs off the main thread, so await idles the looper until the
            // notification appears.
            ApiStandIn.await(() -> shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID_FREE_VIP) != null);
            Notification notification = shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID_FREE_VIP);
            assertEquals("You got 2 days of free VIP!", shadowOf(notification).getContentText().toString());
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals
            // the number of occurrences: exactly one post was answered with 200.
            assertEquals(1, api.output().split("/service/bonus/ -> 200", -1).length - 1);
            // 2 * 24 * 3600 = 172,800 seconds, equal to the grant, because the user started with
            // none.
            assertEquals(2 * 24 * 3600, VpnData.user.getRemainSeconds());
            assertTrue(VpnData.isVipUser());
        } finally {
            api.stop();
        }
    }

    @Test
    public void anAdInstallWithNoBonusGivenPostsNothingAndKeepsTheBonusToRetry() throws Exception {
        ApiStandIn api = new ApiStandIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            DuappsAdReceiver.setShowScene("vpn_vip_disconnected", true);
            app.sendBroadcast(new Intent("com.duapps.ad.ACTION_INSTALL"));

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            SharedPreferences billing = app.getSharedPreferences(OrderManager.PREF_FILE_BILLING, Context.MODE_PRIVATE);
            // Either outcome ends the wait, so a wrongly posted notification fails the assertion
            // below instead of timing out.
            ApiStandIn.await(() -> billing.contains("key_bonus_set_to_verify")
                    || shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID_FREE_VIP) != null);
            // One more idle lets a notification posted after the preference write appear before
            // the test checks that there is none.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID_FREE_VIP));
            assertEquals(Collections.singleton("trial_vip,2"), billing.getStringSet("key_bonus_set_to_verify", null));
            // The server answers 402 when no bonus was given, and exactly one such request is
            // logged.
            assertEquals(1, api.output().split("/service/bonus/ -> 402", -1).length - 1);
            assertEquals(0, VpnData.user.getRemainSeconds());
            assertFalse(VpnData.isVipUser());
        } finally {
            api.stop();
        }
    }

    @Test
    public void bonusesKeptWithoutAUserAddUpPerAction() {
        Context app = RuntimeEnvironment.getApplication();
        VpnData.user = null;
        new BonusThread(app, "trial_vip", null, null, 2).start();
        new BonusThread(app, "share", null, null, 50).start();
        // The second trial_vip adds to the first entry instead of creating a new one, giving 2 + 2
        // = "trial_vip,4", while "share,50" stays separate.
        new BonusThread(app, "trial_vip", null, null, 2).start();

        assertEquals(new HashSet<>(Arrays.asList("trial_vip,4", "share,50")),
                app.getSharedPreferences(OrderManager.PREF_FILE_BILLING, Context.MODE_PRIVATE).getStringSet("key_bonus_set_to_verify", null));
    }
}
