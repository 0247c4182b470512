/*
 * Concrete Port built from host, protocol and port number, with no key and delay -1 until
 * measured.
 */
package co.mellevel.lib.model;

public class DefaultPort extends Port {
    private static final long serialVersionUID = 1L;

    public DefaultPort(String host, String proto, int port) {
        super.host = host;
        super.proto = proto;
        super.port = port;
    }
}
