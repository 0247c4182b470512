package co.mellevel.lib;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * What the screens show of a VpnServer. It travels in Intent extras.
 */
public class VpnNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ip;
    private String flag;
    private String country;
    private String area;
    private boolean vip;
    /**
     * 0..4: full, bad, normal, good, best.
     */
    private int signal;
    private int score;
    private long delay = -1;
    /**
     * 2 marks the "fastest server" row of the server list.
     */
    public int type;

    public VpnNode() {
    }

    public VpnNode(String ip, String flag, String country, String area, boolean vip, long delay, int score) {
        this.ip = ip;
        this.flag = flag;
        this.country = country;
        this.area = area;
        this.vip = vip;
        this.delay = delay;
        setScore(score);
        // A full server (no measured port) shows the "full" icon; the others by score.
        this.signal = delay < 0 ? 0 : score > 2500 ? 4 : score > 2000 ? 3 : score > 1000 ? 2 : 1;
    }

    public String getIp() {
        return ip;
    }

    public String getFlag() {
        return flag;
    }

    public String getCountry() {
        return country;
    }

    public String getArea() {
        return area;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDelay() {
        return delay;
    }

    public boolean isSameArea(VpnNode node) {
        return node != null && TextUtils.equals(flag, node.flag) && TextUtils.equals(area, node.area);
    }
}
