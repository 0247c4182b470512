package co.mellevel.lib.openvpn;

/**
 * A port that openvpn reports as forwarded or bypassed (FORWARD / BYPASS lines), keyed by its
 * source port.
 */
public class ForwardItem {
    public int srcPort;
    public String remoteIp;
    public int remotePort;
}
