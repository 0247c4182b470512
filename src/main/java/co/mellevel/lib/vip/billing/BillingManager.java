/*
 * Wraps a Play Billing client to connect, query owned purchases, launch purchase flows, query SKU
 * details and consume tokens, and reports the results to one BillingUpdatesListener. The
 * connection state is held in mIsServiceConnected. executeServiceRequest runs a request at once
 * when connected; otherwise it starts a connection and runs the request from
 * onBillingSetupFinished after an OK setup. Purchases reaching onPurchasesUpdated, from the client
 * or from queryPurchases, are signature-checked with the key read from the IAB_APPKEY meta-data,
 * and the verified ones collect in mPurchases before the listener gets that list. destroy ends the
 * connection and drops the context, after which no new client can be built.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;
import android.content.Context;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.utils.VipUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles billing operations for Google play services.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    private static final boolean DEBUG = false;

    /**
     * Sentinel response code held until the first setup finishes; onQueryPurchasesFinished also
     * maps this value to onGoogleServiceUnavailable.
     */
    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    // 应用的公钥，从meta-data IAB_APPKEY读取。
    private String mBase64EncodedPublicKey;
    /**
     * Built in the constructor; destroy may set it to null, and startServiceConnection rebuilds it
     * only while mApplicationContext is still set.
     */
    private BillingClient mBillingClient;

    private Context mApplicationContext;
    /**
     * True from an OK setup until a disconnect or destroy; executeServiceRequest and
     * querySkuDetailsAsync check it to choose between running now and waiting for a connection.
     */
    private boolean mIsServiceConnected;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Verified purchases handed to the listener; queryPurchases clears it before refilling, while
     * purchases arriving straight from the client are appended to what is already there.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Created on the first consume; tokens stay in it for the manager's life, so each token is
     * sent to the client once.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Holds at most one SKU query waiting for a connection; a second call made before setup
     * replaces the first.
     */
    private Runnable mSkuQueryRequestRunnable;

    /**
     * Assigned at the end of onBillingSetupFinished, after the listener and queued work have run,
     * so code inside those callbacks still reads the previous code.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Keeps the application context rather than the Activity. If the meta-data read throws, the
     * key stays null. The connection starts at once and, on an OK setup, owned purchases are
     * queried.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mApplicationContext = activity.getApplicationContext();
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mApplicationContext).setListener(this).build();
        try {
            mBase64EncodedPublicKey = VipUtil.getMetaData(mApplicationContext,"IAB_APPKEY");
        } catch (Exception e) {

        }
        startServiceConnection();
    }

    /**
     * On OK, each purchase passes through signature verification, and then the listener is sent
     * all of mPurchases, not just this batch. A user cancel only logs a stat event and gives the
     * listener no callback. Any other code logs a failure event with the code;
     * SERVICE_DISCONNECTED and SERVICE_UNAVAILABLE then go to onGoogleServiceUnavailable and the
     * rest to onPlayConsoleError. After destroy the context is null, so no stat event is logged.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            if (mApplicationContext != null) {
                Map<String, String> params = new HashMap<>();
                params.put("country", VipUtil.getCountryCode(mApplicationContext));
                StatAgent.onEvent(mApplicationContext, "vip_purchase_cancel", params);
            }

        } else {
            if (mApplicationContext != null) {
                Map<String, String> params = new HashMap<>();
                params.put("country", VipUtil.getCountryCode(mApplicationContext));
                params.put("error_code", String.valueOf(responseCode));
                StatAgent.onEvent(mApplicationContext, "vip_purchase_fail", params);
            }

            if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED || responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
                mBillingUpdatesListener.onGoogleServiceUnavailable();
            } else {
                mBillingUpdatesListener.onPlayConsoleError(responseCode);
            }
        }
    }

    public void initiatePurchaseFlow(final Activity activity, final String skuId, final String billingType) {
        initiatePurchaseFlow(activity, skuId, null, billingType);
    }

    /**
     * oldSkus goes into the flow params as given, and the three-argument overload passes null. A
     * launch that returns OK reports its outcome later through onPurchasesUpdated.
     * FEATURE_NOT_SUPPORTED and DEVELOPER_ERROR go to onPlayConsoleError, and any other non-OK
     * code goes to onGoogleServiceUnavailable.
     */
    public void initiatePurchaseFlow(final Activity activity, final String skuId, final ArrayList<String> oldSkus, final String billingType) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(skuId).setType(billingType).setOldSkus(oldSkus)
                        .build();
                int responseCode = mBillingClient.launchBillingFlow(activity, purchaseParams);
                if (responseCode == BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED ||
                        responseCode == BillingClient.BillingResponse.DEVELOPER_ERROR) {
                    mBillingUpdatesListener.onPlayConsoleError(responseCode);
                } else if (responseCode != BillingClient.BillingResponse.OK) {
                    mBillingUpdatesListener.onGoogleServiceUnavailable();
                }
            }
        };
        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * 清理资源。当没有活动的Activity,调用destroy。
     */
    public void destroy() {
        // Drops any parked SKU query so that a later setup cannot run it.
        mSkuQueryRequestRunnable = null;
        // The client is ended and released only if it is ready; otherwise the reference is kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
            mIsServiceConnected = false;
        }
        // With the context gone, startServiceConnection can no longer rebuild a released client.
        mApplicationContext = null;
    }

    /**
     * Unlike the other requests, this does not start a connection. While disconnected, it parks
     * the query, which runs only after a later setup finishes with OK. The code and list are
     * passed unchanged to the caller's listener.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        final Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // query sku details
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                            }
                        });
            }
        };
        if (mIsServiceConnected) {
            queryRequest.run();
        } else {
            // 服务连接成功后再执行此请求。
            mSkuQueryRequestRunnable = queryRequest;
        }
    }

    // 消费购买
    public void consumeAsync(final String purchaseToken) {
        // 如果请求已经在进行中，则短路。
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            return;
        }
        // A token already in the set returns early above, even after its first consume has
        // finished.
        mTokensToBeConsumed.add(purchaseToken);

        // The result reaches onConsumeFinished with the token the client reports. The request goes
        // through executeServiceRequest, so a disconnected manager connects before consuming.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                // 将消费结果通知给监听者。
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
            }
        };
        Runnable init = new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        };
        executeServiceRequest(init);
    }

    /**
     * 返回最近一次连接的响应码。
     *
     * @return {@value #BILLING_MANAGER_NOT_INITIALIZED} if setup has not finished yet.
     * Otherwise a {@link BillingClient.BillingResponse} code.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }


    //进行购买时调用，签名无效的购买会被跳过
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }
        mPurchases.add(purchase);
    }

    //查询购买记录完成后调用。
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // A null client or a non-OK code stops here and leaves mPurchases as it was.
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            if (result.getResponseCode() == BILLING_MANAGER_NOT_INITIALIZED) {
                mBillingUpdatesListener.onGoogleServiceUnavailable();
            } else {
                mBillingUpdatesListener.onPlayConsoleError(result.getResponseCode());
            }
            return;
        }

        //更新购买内容
        mPurchases.clear();
        // Clearing first makes the listener receive exactly the verified purchases from this
        // query, and reusing onPurchasesUpdated runs them through the same signature check.
        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
    }

    /**
     * Needs a non-null client; returns true only for an OK feature response.
     */
    public boolean areSubscriptionsSupported() {
        if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) != BillingClient.BillingResponse.OK) {
            return false;
        }
        return true;
    }

    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // The request may run after a connection finishes, by which time destroy may have
                // released the client.
                if (mBillingClient == null) {
                    return;
                }
                // The in-app result is the base. Subscriptions are appended to its list only when
                // supported, OK and non-empty, so a failed subscription query leaves the in-app
                // result unchanged.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult != null && subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK && subscriptionResult.getPurchasesList() != null && !subscriptionResult.getPurchasesList().isEmpty()) {
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    }
                }
                onQueryPurchasesFinished(purchasesResult);
            }
        };
        executeServiceRequest(queryToExecute);
    }


    //启动服务连接，连接成功后查询购买记录。
    void startServiceConnection() {
        // Passes queryPurchases as the success action, so an OK setup from this entry point
        // refreshes owned purchases.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    //启动服务连接。
    // @PARAM executeOnSuccess 连接成功后执行的Runnable
    private void startServiceConnection(final Runnable executeOnSuccess) {
        // Rebuilds a released client from the saved context; after destroy the context is null and
        // nothing is started.
        if (mBillingClient == null) {
            if (mApplicationContext == null) return;
            mBillingClient = BillingClient.newBuilder(mApplicationContext).setListener(this).build();
        }
        // Each call starts a connection attempt with its own success action, so several requests
        // made while disconnected each wait on their own attempt.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // Set before the listener and the queued work run, so requests issued from
                    // inside them, such as a purchase flow parked until now, run directly.
                    mIsServiceConnected = true;
                }
                // The listener hears every setup result, OK or not. A failed setup runs neither
                // the success action nor the parked SKU query, which stays parked.
                mBillingUpdatesListener.onBillingClientSetupFinished(billingResponseCode);
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    if (executeOnSuccess != null && mBillingClient != null) {
                        executeOnSuccess.run();
                    }
                    if (mSkuQueryRequestRunnable != null && mBillingClient != null) {
                        mSkuQueryRequestRunnable.run();
                    }
                    // Cleared after running so that a later setup does not repeat the same query.
                    mSkuQueryRequestRunnable = null;
                }
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag changes; the next executeServiceRequest sees false and starts a
                // new connection.
                mIsServiceConnected = false;
            }
        });
    }

    boolean isBillingServiceConnected() {
        return mIsServiceConnected;
    }

    //已连接时直接执行，否则在连接成功后执行
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * 验证购买的有效性。
     *
     * @param signedData is the signedData JSON string.
     * @param signature  is the signature.
     * @return Returns true if the signature is valid, false otherwise
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // A key containing this marker text throws instead of verifying, and an IOException from
        // the check counts as an invalid signature.
        if (mBase64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: mBase64EncodedPublicKey");
        }
        try {
            return Security.verifyPurchase(mBase64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }


    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * onPurchasesUpdated receives the mPurchases list object itself, so its contents change if the
     * manager later clears or appends to it.
     */
    public interface BillingUpdatesListener {
        /**
         * Called for every setup result, before any queued work runs.
         */
        void onBillingClientSetupFinished(int responseCode);

        //消费完成时回调。
        void onConsumeFinished(String token, int resultCode);

        //购买更新后回调，参数为已验证的购买列表。
        void onPurchasesUpdated(List<Purchase> purchases);

        // Google Play返回错误码时回调
        void onPlayConsoleError(int responseCode);

        //通常是无法连接到Google Service 所致。
        void onGoogleServiceUnavailable();
    }
}
