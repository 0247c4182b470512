package co.mellevel.lib.openvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.receiver.VpnNetworkChangedReceiver;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vpnsdk.R;

import java.io.File;
import java.io.IOException;

/**
 * <pre>
 * The VPN service. A start runs one openvpn session: the management thread opens the management
 * socket, then the openvpn executable that the app ships is started on the config file that
 * VpnUtils.saveConfigFile wrote, and connects to it.
 * - each status goes out on VpnHelper.getVpnStatusBroadcastAction() with the int extra "status";
 * - when the session ends (status 0) the service stops itself.
 * </pre>
 */
public class OpenVpnService extends VpnService implements OpenVpnManagementThread.ManagementListener,
        VpnNetworkChangedReceiver.INetworkChangeListener {
    private static final String TAG = "openvpn";
    /**
     * Android installs the executable with the app's native libraries, so its name has their form.
     */
    private static final String OPENVPN_EXECUTABLE = "libopenvpn.so";
    private static final int STOPPED_NOTIFICATION = 1001;

    private static OpenVpnService instance;
    private static int vpnStatus = 0;
    private static PendingIntent configIntent;
    private static Notification stoppedNotification;

    private final NotificationHelper notificationHelper = new NotificationHelper();
    private OpenVpnManagementThread managementThread;
    private Process process;

    public static void stopVpnService() {
        OpenVpnService service = instance;
        if (service != null) {
            service.stopSession();
        }
    }

    public static boolean isConnected() {
        return vpnStatus == 8;
    }

    public static boolean isRunning() {
        return vpnStatus != 0;
    }

    /**
     * 0 while no session runs.
     */
    public static int getVpnStatus() {
        return vpnStatus;
    }

    /**
     * Null while no session runs.
     */
    public static OpenVpnService getInstance() {
        return instance;
    }

    public static boolean isDebug() {
        return DebugLog.isDebug();
    }

    public static void setVpnSessionName(String name) {
        OpenVpnManagementThread.vpnSessionName = name;
    }

    public static void setConfigIntent(PendingIntent intent) {
        configIntent = intent;
    }

    /**
     * Shown when a session ends, until removeStoppedNotification.
     */
    public static void setStoppedNotification(Notification notification) {
        stoppedNotification = notification;
    }

    public static void removeStoppedNotification(Context context) {
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(STOPPED_NOTIFICATION);
    }

    /**
     * Hides or shows the running session's status notification.
     */
    public static void setNotificationVisible(Context context, boolean visible) {
        OpenVpnService service = instance;
        if (service != null) {
            service.notificationHelper.setDisplayBytecount(visible);
            if (!visible) {
                service.stopForeground(true);
            }
        }
    }

    /**
     * True when openvpn reported ports that are forwarded or kept out of the tunnel.
     */
    public boolean isShuntTraffic() {
        return !OpenVpnManagementThread.tcpForwardPorts.isEmpty() || !OpenVpnManagementThread.udpForwardPorts.isEmpty()
                || !OpenVpnManagementThread.tcpBypassPorts.isEmpty() || !OpenVpnManagementThread.udpBypassPorts.isEmpty();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a session runs leaves it running.
        if (managementThread == null) {
            instance = this;
            notificationHelper.setDisplayBytecount(true);
            Builder builder = new Builder();
            if (configIntent != null) {
                builder.setConfigureIntent(configIntent);
            }
            managementThread = new OpenVpnManagementThread(this, builder, this);
            VpnNetworkChangedReceiver.regObserver(this, this);
            managementThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onStatus(int status) {
        vpnStatus = status;
        if (status == 4) {
            // The management socket is open: openvpn can connect to it now.
            startOpenVpn();
        } else if (status == 0) {
            endSession();
        }
        notificationHelper.showNotification(this, notificationHelper.getContentMsg(this, status), null, status);
        Intent intent = new Intent(VpnHelper.getVpnStatusBroadcastAction());
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

    /**
     * While connected, the status notification shows the bytes in and out.
     */
    public void showByteCount(long in, long out) {
        if (vpnStatus == 8) {
            notificationHelper.showNotification(this, getString(R.string.state_traffic,
                    NotificationHelper.humanReadableByteCount(in, false), NotificationHelper.humanReadableByteCount(out, false)), null, 8);
        }
    }

    /**
     * The thread has already sent the error to the stats and ends the session itself.
     */
    @Override
    public void onError(int status, String error) {
    }

    @Override
    public void onChanged(Context context) {
        OpenVpnManagementThread thread = managementThread;
        if (thread != null) {
            thread.reconnect();
        }
    }

    private void startOpenVpn() {
        File executable = new File(getApplicationInfo().nativeLibraryDir, OPENVPN_EXECUTABLE);
        try {
            process = new ProcessBuilder(executable.getPath(), "--config", VpnUtils.getConfigFile(this).getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(new File(getCacheDir(), "openvpn.log"))
                    .start();
        } catch (IOException e) {
            // Nothing connects, so the thread's accept times out and the session ends.
            Log.w(TAG, "openvpn did not start: " + e);
        }
    }

    /**
     * The thread sends SIGINT and closes its sockets; the process goes too, and the thread then
     * ends the session.
     */
    private synchronized void stopSession() {
        if (managementThread != null) {
            managementThread.disconnect();
        }
        if (process != null) {
            process.destroy();
        }
    }

    private synchronized void endSession() {
        if (process != null) {
            process.destroy();
            process = null;
        }
        managementThread = null;
        instance = null;
        VpnNetworkChangedReceiver.unRegObserver(this, this);
        stopForeground(true);
        if (stoppedNotification != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(STOPPED_NOTIFICATION, stoppedNotification);
        }
        stopSelf();
    }
}
