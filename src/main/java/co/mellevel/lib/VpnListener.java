package co.mellevel.lib;

import android.content.Intent;

/**
 * Callbacks of VpnAgent, posted on the thread that called VpnAgent.init.
 */
public interface VpnListener {
    void onPrepared();

    void onError(int code, String msg);

    /**
     * The user has not granted VPN consent yet; the intent asks for it.
     */
    void onAuth(Intent prepareIntent);

    void onConnecting(VpnNode node);

    void onConnected(VpnNode node);

    void onDisconnected(VpnNode node);

    void onTrafficUpdated(long sent, long recv);

    /**
     * Returning true retries the current server on this port one second later.
     */
    boolean tryNextPort(int port, String proto);

    /**
     * Returning true connects to this node one second later.
     */
    boolean tryNextNode(VpnNode node);
}
