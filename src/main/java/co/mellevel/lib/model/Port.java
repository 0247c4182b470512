/*
 * Base type for a server endpoint. It holds address, protocol and key, plus measured success and
 * average speed, from which setDelay derives a delay. compareTo orders ports by that delay,
 * fastest measured first and unmeasured last. Ports are Serializable, so subclasses declare their
 * own serialVersionUID.
 */
package co.mellevel.lib.model;

import java.io.Serializable;

public abstract class Port implements Serializable, Comparable<Port> {
    private static final long serialVersionUID = 8893174799909011506L;
    public String host;
    public String proto;
    public int port;
    public String obscureKey;

    public boolean isConnect;
    public int success;
    public long avgSpeed;
    /**
     * -1 means not measured; compareTo places such ports after every measured one.
     */
    public long delay = -1;

    /**
     * Low success inflates delay through a squared factor. For success 80 and avgSpeed 100 over
     * udp, base is 1.2 and delay is 144; over tcp, base is 1.3 and delay is 169. Success 100 over
     * udp gives delay equal to avgSpeed. A non-positive success or speed resets delay to -1.
     */
    public void setDelay(int success, long avgSpeed) {
        this.success = success;
        this.avgSpeed = avgSpeed;
        if (this.success > 0 && this.avgSpeed > 0) {
            double base = 1 + (100 - success) / 100.0;
            if ("tcp".equalsIgnoreCase(proto)) {
                base += 0.1;
            }
            this.delay = (long) (avgSpeed * base * base);
        } else {
            this.delay = -1;
        }
    }

    @Override
    public int compareTo(Port another) {
        if (this.delay == another.delay)
            return 0;

        if (this.delay < 0)
            return 1;

        if (another.delay < 0)
            return -1;

        return this.delay <= another.delay ? -1 : 1;
    }

    @Override
    public String toString() {
        return "Port [host=" + host
                + ", proto=" + proto
                + ", port=" + port
                + ", key=" + obscureKey
                + ", isConnect=" + isConnect
                + ", success=" + success
                + ", avgSpeed=" + avgSpeed
                + ", delay=" + delay + "]";
    }
}
