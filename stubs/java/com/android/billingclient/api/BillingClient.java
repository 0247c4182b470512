// Stand-in for Google Play Billing 1.x (com.android.billingclient), which no registry here serves.
// It answers as a store where nothing is bought: setup succeeds, the purchase flow ends as cancelled by
// the user, and purchases are only those a test puts in with setPurchasesForTest. SKU details come from
// the class-path catalogue billing/sku_catalogue.csv. Callbacks are posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    private static final String TAG = "BillingClient";
    private static final String CATALOGUE = "/billing/sku_catalogue.csv";

    /** Owned purchases by SKU type; empty unless a test puts some in. */
    private static final Map<String, List<Purchase>> sOwnedPurchases = new HashMap<>();

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /**
     * Holds only some of the library's response codes: BILLING_UNAVAILABLE, ITEM_UNAVAILABLE,
     * ERROR and ITEM_ALREADY_OWNED are not defined here.
     */
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test-facing: replaces the purchases the store holds for skuType (none clears them). */
    public static void setPurchasesForTest(String skuType, Purchase... purchases) {
        synchronized (sOwnedPurchases) {
            List<Purchase> owned = new ArrayList<>();
            for (Purchase purchase : purchases) {
                owned.add(purchase);
            }
            sOwnedPurchases.put(skuType, owned);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Only clears the flag; this stub never calls onBillingServiceDisconnected.
     */
    public void endConnection() {
        mReady = false;
    }

    /**
     * Unlike the library, neither this nor the query, flow and consume calls check isReady. They
     * answer the same before startConnection or after endConnection, where the library reports
     * SERVICE_DISCONNECTED.
     */
    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (sOwnedPurchases) {
            List<Purchase> owned = sOwnedPurchases.get(skuType);
            return new Purchase.PurchasesResult(BillingResponse.OK,
                    owned == null ? new ArrayList<Purchase>() : new ArrayList<>(owned));
        }
    }

    /** Nothing can be paid here: the flow starts, then ends as cancelled by the user. */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        // The activity is never used, and no purchase screen is shown.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "purchase flow for " + params.getSku() + ": not bought");
                mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = new ArrayList<>();
                try {
                    for (SkuDetails item : readCatalogue()) {
                        if (params.getSkusList().contains(item.getSku())) {
                            details.add(item);
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "SKU catalogue unreadable", e);
                    listener.onSkuDetailsResponse(BillingResponse.SERVICE_UNAVAILABLE, null);
                    return;
                }
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        boolean consumed = false;
        synchronized (sOwnedPurchases) {
            for (List<Purchase> owned : sOwnedPurchases.values()) {
                for (Purchase purchase : owned) {
                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                        consumed = owned.remove(purchase);
                        break;
                    }
                }
            }
        }
        final int responseCode = consumed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    /** Lines of "sku,price,micros,currency"; lines starting with # are comments. */
    private static List<SkuDetails> readCatalogue() throws IOException {
        List<SkuDetails> catalogue = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream(CATALOGUE), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split(",");
                if (fields.length == 4 && !fields[0].startsWith("#")) {
                    catalogue.add(new SkuDetails(fields[0], fields[1], Long.parseLong(fields[2]), fields[3]));
                }
            }
        } finally {
            reader.close();
        }
        return catalogue;
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            // The library's build throws IllegalArgumentException when no listener was set; this
            // stub builds a client whose listener is null.
            return new BillingClient(mListener);
        }
    }
}
