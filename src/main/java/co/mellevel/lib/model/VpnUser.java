/*
 * Tracks a VPN user's byte quota and subscription state. The quota lives in remainBytes, where -1
 * means unlimited; getRemainBytes subtracts the usage last reported through updateUsed. Remaining
 * time, expiry, auto-renewal and VIP status all come from the held VipInfo, and the VIP checks go
 * through the helper returned by HelperFactory.
 */
package co.mellevel.lib.model;

import android.text.TextUtils;

import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.stat.util.DebugLog;

public class VpnUser {
    public int mRealId = 0;
    public int mVpnId = 0;
    public String userToken = "";
    public String activatedAt = "";
    private long remainBytes = 0;
    private long usedBytes;
    private VipInfo vipInfo = new VipInfo();
    private long expireTime = 0;

    public static int ILLEGAL_USER_ID = -1;

    /**
     * Stored in remainBytes to mark an unlimited quota; the update methods keep it as is and
     * getRemainBytes returns it unchanged.
     */
    private static final long LIMITLESS = -1;
    /**
     * TIME_SUB_MONTH -1 表示订阅是连续包月
     */
    private static final long TIME_SUB_MONTH = -1;

    /**
     * TIME_SUB_YEAR -3 表示订阅是连续包年
     */
    private static final long TIME_SUB_YEAR = -3;

    /**
     * Clamps at zero instead of going negative, e.g. remain 700 and used 500 gives 200, but remain
     * 500 and used 700 gives 0.
     */
    public long getRemainBytes() {
        if (remainBytes == LIMITLESS) return LIMITLESS;
        return remainBytes > usedBytes ? remainBytes - usedBytes : 0;
    }

    /**
     * Service type 1 or a listed monthly product ID gives -1, and type 3 or a listed yearly ID
     * gives -3. The monthly test runs first; any other plan returns VipInfo's remaining time.
     */
    public long getRemainSeconds() {
        if (vipInfo.getServiceType() == 1 || TextUtils.equals(vipInfo.getProductId(), "vpn_sub_month")
                || TextUtils.equals(vipInfo.getProductId(), "vpn_sub_month1")
                || TextUtils.equals(vipInfo.getProductId(), "sub_monthly_save")
                || TextUtils.equals(vipInfo.getProductId(), "vpn_sub_month_try")
                || TextUtils.equals(vipInfo.getProductId(), "vpn_sub_month_try_b")) {
            return TIME_SUB_MONTH;
        } else if (vipInfo.getServiceType() == 3 || TextUtils.equals(vipInfo.getProductId(), "vpn_sub_year_try")
                || TextUtils.equals(vipInfo.getProductId(), "vpn_sub_year")
                || TextUtils.equals(vipInfo.getProductId(), "vpn_sub_year1")
                || TextUtils.equals(vipInfo.getProductId(), "sub_yearly_save")) {
            return TIME_SUB_YEAR;
        } else {
            return vipInfo.getRemainTime();
        }
    }

    /**
     * If no app helper can be resolved, the exception is caught and the user counts as non-VIP;
     * the stack trace is printed only in debug builds.
     */
    public boolean isVip() {
        try {
            return HelperFactory.getAppHelper().isVip(vipInfo);
        } catch (AppTypeNotFoundException e) {
            if (DebugLog.isDebug()) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isSubUser() {
        try {
            return HelperFactory.getAppHelper().isSubUser(vipInfo);
        } catch (AppTypeNotFoundException e) {
            if (DebugLog.isDebug()) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public long getExpireTime() {
        return vipInfo.getExpireTime();
    }

    public boolean isAutoRenewing() {
        return vipInfo.isAutoRenewing();
    }

    /**
     * Replaces the quota. A positive value is kept only while the current quota is non-negative,
     * so after -1 or -3 an update of 100 resets it to 0. Time is set only when positive.
     */
    public void updateRemain(long remainBytes, long remainTime) {
        if (remainBytes == LIMITLESS) {
            this.remainBytes = LIMITLESS;
        } else if (remainBytes == TIME_SUB_YEAR) {
            this.remainBytes = TIME_SUB_YEAR;
        } else if (remainBytes > 0 && this.remainBytes >= 0) {
            this.remainBytes = remainBytes;
        } else {
            this.remainBytes = 0;
        }

        if (remainTime > 0) {
            vipInfo.setRemainTime(remainTime);
        }
    }

    /**
     * Non-positive amounts leave the quota untouched, e.g. 300 plus 200 gives 500, while an
     * unlimited -1 stays -1.
     */
    public void addRemain(long addBytes, long addTime) {
        if (addBytes == LIMITLESS) {
            this.remainBytes = LIMITLESS;
        } else if (addBytes == TIME_SUB_YEAR) {
            this.remainBytes = TIME_SUB_YEAR;
        } else if (addBytes > 0 && remainBytes >= 0) {
            this.remainBytes += addBytes;
        }

        if (addTime > 0) vipInfo.setRemainTime(vipInfo.getRemainTime() + addTime);
    }

    /**
     * Overwrites the usage rather than adding to it.
     */
    public void updateUsed(long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    /**
     * Sets this object's own field, while getExpireTime reads VipInfo's value.
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
