// Stand-in for Google Play Billing 1.x: what a purchase flow is asked to buy.
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {

    private String mSku;
    private String mType;
    private ArrayList<String> mOldSkus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return mSku;
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        /**
         * The type and old SKUs are kept, but unlike the library they have no getters and nothing
         * reads them.
         */
        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            mParams.mOldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
