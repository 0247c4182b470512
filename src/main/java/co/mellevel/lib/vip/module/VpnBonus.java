/*
 * Holds the traffic bytes and time, in seconds, of a VPN bonus.
 */
package co.mellevel.lib.vip.module;

import co.mellevel.lib.stat.model.BaseModel;

public class VpnBonus extends BaseModel {
    /**
     * The snake_case field names may reflect the serialized form handled through BaseModel.
     */
    private long bonus_bytes;
    private long bonus_time;
    private long remain_bytes;
    private long remain_time;

    /**
     * Only the bonus amounts are set here, so both remain fields keep their default of 0.
     */
    public VpnBonus(long bytes, long seconds) {
        this.bonus_bytes = bytes;
        this.bonus_time = seconds;
    }

    public long getBonusBytes() {
        return bonus_bytes;
    }

    public void setBonusBytes(long bonus_bytes) {
        this.bonus_bytes = bonus_bytes;
    }

    public long getBonusSeconds() {
        return bonus_time;
    }

    public void setBonusSeconds(long bonus_time) {
        this.bonus_time = bonus_time;
    }


    @Override
    public String toString() {
        // Only the bonus fields are printed, under the same names their getters use.
        return "VpnBonus{" +
                "bonusBytes=" + bonus_bytes +
                ", bonusSeconds=" + bonus_time +
                '}';
    }
}
