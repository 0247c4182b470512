/*
 * Posts one connection record for a server and port to the API server. The app helper builds the
 * record, and this class adds the result, the time elapsed since connStartTime, and the MTU when
 * one was measured. VpnData.user is read at the moment run executes, not when the object is built.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;

import org.json.JSONObject;

/**
 * Reports the outcome of a connection attempt to the API server. Failures are dropped.
 */
public class SubmitConnRunnable implements Runnable {
    private final Context context;
    private final long connStartTime;
    private final VpnServer server;
    private final int portIndex;
    private final int mtu;
    private final boolean success;

    public SubmitConnRunnable(Context context, long connStartTime, VpnServer server, int portIndex, boolean success) {
        this(context, connStartTime, server, portIndex, -1, success);
    }

    /**
     * mtu -1 means no MTU was measured.
     */
    public SubmitConnRunnable(Context context, long connStartTime, VpnServer server, int portIndex, int mtu, boolean success) {
        this.context = context;
        this.connStartTime = connStartTime;
        this.server = server;
        this.portIndex = portIndex;
        this.mtu = mtu;
        this.success = success;
    }

    @Override
    public void run() {
        // With no server or no user there is nothing to report, so no request is made.
        if (server == null || VpnData.user == null) {
            return;
        }
        try {
            JSONObject record = HelperFactory.getAppHelper().buildSummitInfo(context, VpnData.user, server, portIndex);
            record.put("success", success);
            // Elapsed time is taken at send time: a start at 1000 and a send at 4500 give 3500 ms.
            record.put("conn_time", System.currentTimeMillis() - connStartTime);
            if (mtu != -1) {
                record.put("mtu", mtu);
            }
            HttpsClient.getInstance().post(UrlGenerator.getUrl(UrlGenerator.Method.CONNECT_RECORD), record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
