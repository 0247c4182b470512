/*
 * Port whose constructor sets the key and control-channel MTU together with host, protocol and
 * port.
 */
package co.mellevel.lib.model;

public class PriorPort extends Port {
    private static final long serialVersionUID = 1L;
    public int controlChannelMtu;

    public PriorPort(String key, int mtu, String host, String proto, int port) {
        super.obscureKey = key;
        this.controlChannelMtu = mtu;
        super.host = host;
        super.proto = proto;
        super.port = port;
    }
}
