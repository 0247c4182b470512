package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;

/**
 * Fetches, filters and, when asked or when no servers are valid for this app version, pings the
 * servers, through ActivateThread's pipeline from its server step on. It broadcasts CHECK_START,
 * the pipeline's steps and CHECK_FINISH, or STEP_FAIL_TO_AUTHORIZE when the API server refuses
 * the app.
 */
public class CheckServerThread extends ActivateThread {
    /**
     * Checks run one after the other, since they share VpnData's server lists.
     */
    private static final Object CHECK_LOCK = new Object();
    private static int checks;
    private boolean pingServer;
    private boolean failToAuthorize;

    /**
     * The check counts as running from here until it ends.
     */
    public CheckServerThread(Context context) {
        super(context, STEP_GET_SERVER);
        synchronized (CheckServerThread.class) {
            checks++;
        }
    }

    /**
     * With true the servers are pinged even while they are valid.
     */
    public CheckServerThread enablePingServer(boolean enable) {
        pingServer = enable;
        return this;
    }

    public static synchronized boolean isRunning() {
        return checks > 0;
    }

    @Override
    public void run() {
        // Sent past setStep, which would keep 103 as the step the pipeline starts from and skip
        // every stage.
        context.sendBroadcast(new Intent(VpnHelper.getActivateStatusAction()).putExtra("step", VpnAgent.CHECK_START));
        try {
            synchronized (CHECK_LOCK) {
                super.run();
            }
        } finally {
            synchronized (CheckServerThread.class) {
                checks--;
            }
        }
        VpnSharePref.getInstance().setPartPingServerTime(System.currentTimeMillis());
        if (!failToAuthorize) {
            setStep(VpnAgent.CHECK_FINISH);
        }
    }

    @Override
    protected void setStep(int step) {
        if (step == STEP_FAIL_TO_AUTHORIZE) {
            failToAuthorize = true;
        } else if (step == STEP_PING_SERVER_SUCCESS) {
            VpnSharePref.getInstance().setPingServerTime(System.currentTimeMillis());
        }
        super.setStep(step);
    }

    @Override
    protected void pingServers() {
        if (pingServer || !VpnAgent.getInstance().isPrepared()) {
            super.pingServers();
        }
    }
}
