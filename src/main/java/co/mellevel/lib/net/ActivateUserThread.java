package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

/**
 * Activates the user when needed, then reads the user's status (remaining traffic and VIP term).
 * It broadcasts ACTIVATE_START, the activation steps of ActivateThread and ACTIVATE_FINISH, or
 * STEP_FAIL_TO_AUTHORIZE when the API server refuses the app.
 */
public class ActivateUserThread extends ActivateThread {
    private static long lastUpdateTime;

    public ActivateUserThread(Context context) {
        super(context, STEP_ACTIVATE);
    }

    /**
     * True without a user, with the test account or an empty one, or when both user ids are 0.
     */
    public static boolean isNeedReactivate(Context context) {
        String account = VpnUtils.getVpnAccount();
        VpnUser user = VpnData.user;
        return user == null || TextUtils.isEmpty(account) || account.equals("testuser2cc245c4-e790-4e42")
                || (user.mRealId == 0 && user.mVpnId == 0);
    }

    /**
     * True when the user's status was not read yet today.
     */
    public static boolean isNeedUpdateUer() {
        return VpnData.user != null && !VpnUtils.isToday(lastUpdateTime);
    }

    @Override
    public void run() {
        setStep(VpnAgent.ACTIVATE_START);
        try {
            VpnUtils.setupApiServer();
            if (isNeedReactivate(context)) {
                activateUser();
            }
            VpnUser user = VpnData.user;
            if (user != null && VpnUtils.queryRemains(context, user, UrlGenerator.getUrl(UrlGenerator.Method.REMAIN))) {
                VpnUtils.saveUser(context, user);
                lastUpdateTime = System.currentTimeMillis();
            }
        } catch (AuthorizeException e) {
            setStep(STEP_FAIL_TO_AUTHORIZE);
            return;
        }
        setStep(VpnAgent.ACTIVATE_FINISH);
    }
}
