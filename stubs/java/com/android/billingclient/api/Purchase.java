// Stand-in for Google Play Billing 1.x: a purchase, read from the purchase data JSON the store signs.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Unlike the library's Purchase, there is no equals, hashCode or toString, so two purchases made
 * from the same JSON are not equal.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mData;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mData = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return mData.optString("orderId");
    }

    public String getPackageName() {
        return mData.optString("packageName");
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public long getPurchaseTime() {
        return mData.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return mData.optString("purchaseToken");
    }

    public boolean isAutoRenewing() {
        return mData.optBoolean("autoRenewing");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchaseList) {
            mResponseCode = responseCode;
            mPurchaseList = purchaseList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
