/*
 * Listens for the ad SDK's install broadcast and always logs an install event tagged with the
 * current show scene. If a free-VIP offer is armed and a user exists, it disarms the offer. It
 * then queues a BonusThread to claim a two-day trial, and on success it sets the welcome flag and
 * posts a notification. Otherwise it logs the install callback with the ad's rank. setShowScene
 * must run before the install broadcast for the scene and offer to apply.
 */
package co.mellevel.lib.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.billing.BonusThread;
import co.mellevel.lib.vip.engine.NotificationHelper;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.module.VpnBonus;
import co.mellevel.lib.vip.utils.VipConstant;

import java.util.HashMap;
import java.util.Map;

public class DuappsAdReceiver extends BroadcastReceiver {
    /**
     * These are static, so the scene and the offer flag are shared by every receiver instance
     * until setShowScene changes them.
     */
    private static boolean getFreeVip;
    private static String showScene = "unknown";
    private static int VIP_BONUS_DAYS = 2;

    public static void setShowScene(String scene, boolean freeVip) {
        showScene = scene;
        getFreeVip = freeVip;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored before a stat is logged.
        if (!"com.duapps.ad.ACTION_INSTALL".equals(intent.getAction())) {
            return;
        }

        sendStat(context, null, "installed_" + showScene);

        // A null user means no trial is requested, and the armed flag stays set for a later
        // install.
        if (getFreeVip && VpnData.user != null) {
            // The flag is cleared before the task is queued, so a second install broadcast cannot
            // claim the trial twice.
            getFreeVip = false;
            GetFreeVipListener listener = new GetFreeVipListener(context);
            BonusThread bonusThread = new BonusThread(context, VipConstant.AD_ACTION_TRIAL_VIP, null, listener, VIP_BONUS_DAYS);
            ThreadPoolManager.getInstance().addTask(bonusThread);
        } else {
            Bundle bundle = intent.getExtras();
            // If the extras or the "ad_inct_rank" key are missing, the stat logs "-1".
            int rank = -1;
            if (bundle != null) {
                rank = bundle.getInt("ad_inct_rank", -1);
            }
            StatAgent.onEvent(context, VipConstant.VIP_AD_INSTALL_CALLBACK, String.valueOf(rank));
        }
    }

    /**
     * Empty or null values are left out of the map, so the call from onReceive sends only the
     * "action" key.
     */
    public void sendStat(Context context, String platform, String action) {
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(platform)) {
            map.put("platform", platform);
        }
        if (!TextUtils.isEmpty(action)) {
            map.put("action", action);
        }

        StatAgent.onEvent(context, VipConstant.VIP_AD_INSTALL, map);
    }

    private class GetFreeVipListener implements BonusThread.GetBonusListener {
        private Context context;

        private GetFreeVipListener(Context context) {
            this.context = context;
        }

        /**
         * The same VIP_BONUS_DAYS value sizes both the request and the notification text, so they
         * stay in step.
         */
        @Override
        public void onGetBonus(VpnBonus vpnBonus) {
            // 领取试用VIP成功
            VipSharePref.getInstance().setShowVipWelcome(true);
            NotificationHelper.sendFreeVipNotification(context, VIP_BONUS_DAYS);
        }
    }
}
