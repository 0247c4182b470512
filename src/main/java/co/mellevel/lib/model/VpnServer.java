package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A VPN server of the server list. The list's "country" value is the two-letter flag, optionally
 * followed by ":" and the area, e.g. "US" or "US:New York".
 */
public class VpnServer implements Serializable {
    private static final long serialVersionUID = 1L;

    public String country;
    public String flag;
    public String area;
    public String host;
    public int load;
    public boolean isVipServer;
    public int mtu;
    private final List<Port> ports = new ArrayList<>();

    public VpnServer(String country) {
        this.country = country;
        int split = country.indexOf(':');
        flag = (split < 0 ? country : country.substring(0, split)).trim().toUpperCase(Locale.US);
        area = split < 0 ? "" : country.substring(split + 1).trim();
    }

    /**
     * The ports to try, in order. After a ping only the reachable ones are left, fastest first.
     */
    public List<Port> getTotalPorts() {
        return ports;
    }

    public void addPorts(List<Port> list) {
        ports.addAll(list);
    }
}
