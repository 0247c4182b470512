/*
 * Gson-mapped model of a user's VIP state: SerializedName binds JSON keys such as expire_time and
 * auto_renewing to private fields. Apart from remainTime, fields have only getters. The helpers'
 * isVip and isSubUser read expireTime, remainTime and autoRenewing to decide status.
 */
package co.mellevel.lib.model;

import co.mellevel.lib.stat.model.BaseModel;

import com.google.gson.annotations.SerializedName;

public class VipInfo extends BaseModel {

    /**
     * Purchase product identifiers; nothing in this class compares productId against them.
     */
    public static final String IAB_PRODUCT_TRY_FREE = "vpn_sub_1month_trial";
    public static final String IAB_PRODUCT_MONTHLY = "vpn_sub_month";
    public static final String IAB_PRODUCT_ONE_MONTH = "vpn_day_30";
    public static final String IAB_PRODUCT_SIX_MONTH = "vpn_day_180";
    public static final String IAB_PRODUCT_YEARLY = "vpn_sub_year";

    public static final String IAB_PRODUCT_SUB_WEEK = "vpn_sub_week";
    public static final String IAB_PRODUCT_SUB_MONTH = "vpn_sub_month1";
    public static final String IAB_PRODUCT_SUB_MONTH_TRY = "vpn_sub_month_try";
    public static final String IAB_PRODUCT_SUB_MONTH_TRY_B = "vpn_sub_month_try_b";
    public static final String IAB_PRODUCT_SUB_YEAR = "vpn_sub_year1";
    public static final String IAB_PRODUCT_SUB_YEAR_TRY = "vpn_sub_year_try";
    public static final String IAB_PRODUCT_SUB_MONTHLY_SAVE = "sub_monthly_save";
    public static final String IAB_PRODUCT_SUB_YEARLY_SAVE = "sub_yearly_save";

    @SerializedName(value = "service_type")
    private int serviceType = VIP_TYPE_NORMAL;
    @SerializedName(value = "expire_time")
    private long expireTime;      //过期时间，UTC格式
    @SerializedName(value = "remain_time")
    private long remainTime;  //剩余有效时间
    @SerializedName(value = "auto_renewing")
    private boolean autoRenewing = false;
    @SerializedName(value = "product_id")
    private String productId;
    @SerializedName(value = "request_time")
    private long requestTime;
    @SerializedName(value = "user_id")
    private int mUserId;

    public static final int VIP_TYPE_NORMAL = 0;
    public static final int VIP_TYPE_SUB_MONTH = 1;
    public static final int VIP_TYPE_REWARD = 2;
    public static final int VIP_TYPE_SUB_YEAR = 3;

    public int getServiceType() {
        return serviceType;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getRemainTime() {
        return remainTime;
    }

    /**
     * Only setter; any positive value makes isVip true in both helpers whatever the expiry.
     */
    public void setRemainTime(long remainTime) {
        this.remainTime = remainTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getProductId() {
        return productId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public int getUserId() {
        return mUserId;
    }

    @Override
    public String toString() {
        return "expire_time: " + expireTime
                + " remain_time:" + remainTime
                + " auto_renewing:" + autoRenewing
                + " product_id:" + productId;
    }
}
