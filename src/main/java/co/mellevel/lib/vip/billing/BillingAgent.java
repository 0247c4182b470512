/*
 * Manages Play purchases for the app's VIP flow, from starting a purchase through server
 * verification, consumption and the dialogs shown on the way. One shared instance wraps a
 * BillingManager and keeps a stack of FragmentActivity objects; the newest one hosts every dialog,
 * toast and runOnUiThread call. Purchase updates arrive through the inner UpdateListener, which
 * caches the list, forwards it to registered listeners and starts a VerifyOrderThread for each
 * purchase that is neither verified nor already being checked. That thread posts the purchase to
 * the server, records the result through OrderManager and VpnData, and calls back into the
 * instance for dialogs and consumption. Progress between updates is kept in SharedPreferences, so
 * an order is never re-verified within a minute of the last attempt.
 */
package co.mellevel.lib.vip.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.engine.VipAgent;
import co.mellevel.lib.vip.engine.VipFactory;
import co.mellevel.lib.vip.interfaces.VipInterface;
import co.mellevel.lib.vip.utils.VipConstant;
import co.mellevel.lib.vip.utils.VipUtil;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as a lifecycle observer on each tracked activity, so resume and destroy events from
 * any of them reach the same instance.
 */
public class BillingAgent implements LifecycleObserver {
    private static final String TAG = "BillingAgent";

    /**
     * The same preferences file holds the billing-availability flag and one timestamp per purchase
     * token, written when that token's verification starts.
     */
    public static final String PREF_FILE_BILLING = "billing.prefs";
    private static final String PREF_IS_BILLING_AVAILABLE = "is_billing_available";
    private static final String KEY_PREMIUM_PLAN_FEEDBACK = "premium_plan_default_feedback";
    private static final String REMOTE_KEY_PREMIUM_PLAN_FEEDBACK_CONFIG = "premium_plan_feedback_config";

    public static final int SERVICE_TYPE_SUB_MONTH = 1;
    public static final int SERVICE_TYPE_SUB_YEAR = 3;
    public static final int SERVICE_TYPE_TRY_MONTH = 100007;
    public static final int SERVICE_TYPE_TRY_YEAR = 300007;

    private static final boolean DEBUG = false;

    /**
     * The minimum time between two verification attempts for the same token, measured from the
     * timestamp VerifyOrderThread stores.
     */
    private static final long VERIFY_SAME_ORDER_FREEZING_TIME = 60 * 1000L;
    /**
     * A token still marked as pending verification counts as in progress for this long; after that
     * onPurchasesUpdated may start a new attempt.
     */
    private static final long VERIFY_SINGLE_ORDER_TIMEOUT = 2 * 60 * 1000L;
    private BillingManager mBillingManager;
    private Dialog mRetryDialog;
    private Dialog mBillingProcessDialog;
    private android.support.v7.app.AlertDialog mServiceUnavailableDialog;
    /**
     * These pending fields hold a purchase request made before the billing service connected, so
     * it can be replayed once setup finishes with code 0.
     */
    private String mPendingSkuId;
    private String mPendingOldSkuId;
    private String mPendingSkuType;
    /**
     * Set to true only by initiatePurchaseFlow and reset in onDestroy, so the progress, retry and
     * service-unavailable dialogs and the congrats page appear only after a purchase has been
     * started in the current activity.
     */
    private boolean mAllowShowDialog = false;

    /**
     * The activity stack; getLast() is the host used for UI, and when the list becomes empty the
     * instance tears itself down.
     */
    private LinkedList<FragmentActivity> mActivities = new LinkedList<>();
    private List<PurchaseUpdatedListener> mPurchaseUpdatedListeners = new ArrayList<>();

    /**
     * The latest list from onPurchasesUpdated; it is null until the first update arrives.
     */
    private List<Purchase> mCachedPurchaseList;

    private static BillingAgent billingAgent;

    /**
     * Creates the shared instance on first use and then pushes the activity onto the stack unless
     * it is already there. On the first call the constructor has already added the activity, so
     * the contains check stops it being added twice.
     */
    public static BillingAgent getInstance(FragmentActivity activity) {
        if (billingAgent == null) {
            billingAgent = new BillingAgent(activity);
        }
        if (!billingAgent.mActivities.contains(activity)) {
            billingAgent.mActivities.addLast(activity);
            activity.getLifecycle().addObserver(billingAgent);
        }
        return billingAgent;
    }

    /**
     * The BillingManager is given the first activity and the UpdateListener, and it sends all
     * billing events back through that listener.
     */
    private BillingAgent(FragmentActivity activity) {
        final UpdateListener listener = new UpdateListener();
        if (!mActivities.contains(activity)) {
            mActivities.addLast(activity);
            activity.getLifecycle().addObserver(this);
        }
        mBillingManager = new BillingManager(activity, listener);
    }

    /**
     * A new listener gets the cached list at once, which may be null, so it does not wait for the
     * next query. Adding a listener that is already registered does nothing, and it is not called
     * again.
     */
    public void addPurchaseUpdatedListener(PurchaseUpdatedListener listener) {
        if (listener != null) {
            if (!mPurchaseUpdatedListeners.contains(listener)) {
                mPurchaseUpdatedListeners.add(listener);
                listener.purchaseUpdated(mCachedPurchaseList);
            }
        }
    }

    public void removePurchaseUpdatedListener(PurchaseUpdatedListener listener) {
        if (listener != null) {
            mPurchaseUpdatedListeners.remove(listener);
        }
    }

    /**
     * Purchases are queried again on each resume only while the client reports code 0. Any pending
     * bonus check runs against the newest activity.
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // 0: billing client is ready
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == 0) {
            mBillingManager.queryPurchases();
        }

        // The stack can be empty here if every tracked activity has already been destroyed.
        if (!mActivities.isEmpty()) {
            BonusThread.checkPendingBonusToVerify(mActivities.getLast());
        }
    }

    /**
     * Pops the newest entry on the stack and stops observing it, then turns dialogs off until the
     * next purchase starts.
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        mAllowShowDialog = false;
        FragmentActivity activity = mActivities.pollLast();
        if (activity != null) {
            activity.getLifecycle().removeObserver(this);
        }
        // Once the last activity is gone, the billing connection is released and the singleton is
        // cleared, so the next getInstance builds a new agent and a new BillingManager.
        if (mActivities.isEmpty()) {
            if (mBillingManager != null) {
                mBillingManager.destroy();
            }
            billingAgent = null;
        }
    }

    public void queryPurchases() {
        if (mBillingManager != null) {
            mBillingManager.queryPurchases();
        }
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        if (mBillingManager != null) {
            mBillingManager.querySkuDetailsAsync(itemType, skuList, listener);
        }
    }

    /**
     * Runs one server verification for one purchase on a background thread. It holds the agent
     * weakly, so a destroyed agent is not kept alive, and the UI steps are skipped if it has been
     * collected.
     */
    private static class VerifyOrderThread extends Thread {

        private static final String KEY_CODE = "code";
        private static final String KEY_DATA = "data";

        private Context mContext;
        private WeakReference<BillingAgent> mBillingAgent;
        private Purchase mPurchase;

        /**
         * Only the application context is kept, so the thread does not hold on to the activity.
         */
        VerifyOrderThread(Context context, BillingAgent billingAgent, Purchase purchase) {
            mContext = context.getApplicationContext();

            mBillingAgent = new WeakReference<>(billingAgent);
            mPurchase = purchase;

            // Storing the start time under the purchase token is what lets onPurchasesUpdated
            // apply the one-minute freeze and the two-minute timeout. A retry from the dialog
            // stores it again, which restarts both windows.
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
            prefs.edit().putLong(purchase.getPurchaseToken(), System.currentTimeMillis()).apply();
        }

        /**
         * Compares calendar dates in the default time zone, not instants, and is true when the
         * target date is today or later. For example, an expiry on the 5th checked on the 5th
         * gives 5+1 > 5, so it is true; checked on the 6th it gives 6 > 6, so it is false. A
         * missing expiry reads as 0, the 1970 epoch, which is false.
         */
        private boolean isUnexpired(long targetTime) {
            Calendar targetCalendar = Calendar.getInstance();
            targetCalendar.setTimeInMillis(targetTime);
            final int targetYear = targetCalendar.get(Calendar.YEAR);
            final int targetMonth = targetCalendar.get(Calendar.MONTH);
            final int targetDay = targetCalendar.get(Calendar.DAY_OF_MONTH);

            Calendar toDayCalendar = Calendar.getInstance();
            toDayCalendar.setTimeInMillis(System.currentTimeMillis());
            final int toDayYear = toDayCalendar.get(Calendar.YEAR);
            final int toDayMonth = toDayCalendar.get(Calendar.MONTH);
            final int toDayDay = toDayCalendar.get(Calendar.DAY_OF_MONTH);

            return targetYear > toDayYear || (targetYear == toDayYear
                    && (targetMonth > toDayMonth || (targetMonth == toDayMonth && (targetDay + 1) > toDayDay)));
        }

        /**
         * A global broadcast with an app-specific action, sent only after the user's VIP info has
         * been saved.
         */
        private void sendVerifiedBroadcast() {
            Intent intent = new Intent(VipUtil.getVipAction(mContext, "vip_order_verified"));
            mContext.sendBroadcast(intent);
        }

        @Override
        public void run() {
            super.run();

            // The API server is set up on this thread before the request URL is resolved.
            VpnUtils.setupApiServer();

            try {
                JSONObject data = new JSONObject();
                // The user identity fields are added only when a user is loaded; otherwise the
                // request carries only purchase and device data.
                if (VpnData.user != null) {
                    data.put("uid", VpnData.user.mVpnId);
                    data.put("token", VpnData.user.userToken);
                    data.put("user_id", VpnData.user.mRealId);
                }
                // Each known product id is mapped to the service_type number the server expects,
                // and any unlisted id gets 2.
                switch (mPurchase.getSku()) {
                    case "vpn_day_30":
                        data.put("service_type", 30);
                        break;
                    case "vpn_day_180":
                        data.put("service_type", 180);
                        break;
                    case "vpn_sub_year":
                        data.put("service_type", 365);
                        break;
                    case "vpn_sub_month":
                    case "vpn_sub_month1":
                    case "sub_monthly_save":
                        data.put("service_type", 1);
                        break;
                    case "vpn_sub_year1":
                    case "sub_yearly_save":
                        data.put("service_type", 3);
                        break;
                    case "vpn_sub_month_try":
                    case "vpn_sub_month_try_b":
                    case "vpn_sub_1month_trial":
                        data.put("service_type", SERVICE_TYPE_TRY_MONTH);
                        break;
                    case "vpn_sub_year_try":
                        data.put("service_type", SERVICE_TYPE_TRY_YEAR);
                        break;
                    default:
                        data.put("service_type", 2);
                }
                data.put("orderId", mPurchase.getOrderId());
                data.put("packageName", mPurchase.getPackageName());
                data.put("productId", mPurchase.getSku());
                data.put("purchaseTime", mPurchase.getPurchaseTime());
                data.put("purchaseToken", mPurchase.getPurchaseToken());
                data.put("data_signature", mPurchase.getSignature());
                data.put("app_version", VipUtil.getVersionName(mContext));
                data.put("gms_version", VipUtil.getVersionName(mContext, "com.google.android.gms"));
                data.put("sys_version", VipUtil.getSysVersion());
                data.put("isRoot", String.valueOf(VipUtil.isRoot()));
                data.put("country", VipUtil.getCountryCode(mContext));

                // VPN connection state and the current server's country are sent with the order as
                // extra context.
                VpnAgent va = VpnAgent.getInstance();
                boolean connected = va.isConnected();
                data.put("vpn_connected", String.valueOf(connected));
                if (connected) {
                    VpnServer server = va.getCurrentServer();
                    if (server != null) {
                        data.put("vpn_country", server.country);
                    }
                }

                String url = VipFactory.getVipHelper().getVipMethodUrl(VipInterface.Method.BUY);
                // A blocking POST; network failures and parse errors of the response all go to the
                // catch block below.
                String response = HttpsClient.getInstance().post(url, data);

                // The token is marked verified as soon as the response parses as JSON, whatever
                // its code. Later purchase updates then skip re-verifying it and go straight to
                // consumption.
                JSONObject jsonResponse = new JSONObject(response);
                //Indicate whether the order has been successfully verified
                OrderManager.addVerifiedOrder(mContext, mPurchase.getPurchaseToken());
                OrderManager.removePendingVerifyOrder(mContext, mPurchase.getPurchaseToken());

                // getInt and getJSONObject throw when the key is missing, so a response without
                // code or data goes to the retry path, not to the failure stat.
                int code = jsonResponse.getInt(KEY_CODE);
                BillingAgent billingAgent = mBillingAgent.get();

                boolean vipInfoValid = false;
                JSONObject jsonData = jsonResponse.getJSONObject(KEY_DATA);
                // Only codes 0 and 2 can grant VIP, and even then only when expire_time falls on
                // today or later.
                if (code == 0 || code == 2) {
                    if (jsonData != null) {
                        long expireTime = jsonData.optLong("expire_time");
                        boolean unexpired = isUnexpired(expireTime);
                        vipInfoValid = unexpired;
                    }
                }

                if (vipInfoValid) {

                    // The success stat and the congrats dialog fire only when the user was not
                    // already VIP, so renewals and repeat verifications stay silent.
                    if (!VpnData.isVipUser()) {
                        Map<String, String> prop = new HashMap<>();
                        prop.put("country", VipUtil.getCountryCode(mContext));
                        prop.put("type", mPurchase.getSku());
                        StatAgent.onEvent(mContext, "vip_purchase_change_ok", prop);

                        if (billingAgent != null) {
                            billingAgent.showPremiumCongratsDialog();
                        }
                    }

                    // The VipInfo is parsed from the whole data object, while the real user id is
                    // filled from it only when the local user still has 0.
                    Gson gson = new Gson();
                    VipInfo info = gson.fromJson(jsonResponse.getJSONObject(KEY_DATA).toString(), VipInfo.class);
                    if (VpnData.user != null) {
                        if (VpnData.user.mRealId == 0) {
                            VpnData.user.mRealId = jsonData.optInt("user_id");
                        }
                        VpnData.user.setVipInfo(info);
                    }
                    VpnUtils.saveUser(mContext, VpnData.user);

                    sendVerifiedBroadcast();
                } else {
                    Map<String, String> prop = new HashMap<>();
                    prop.put("country", VipUtil.getCountryCode(mContext));
                    prop.put("type", mPurchase.getSku());
                    prop.put("message", String.valueOf(code));
                    StatAgent.onEvent(mContext, "vip_purchase_change_fail", prop);
                }
                // Only the two day-pass products are consumed. They are marked pending-consumed
                // first, so if consumption does not complete, a later purchase update finds the
                // verified token and consumes it again.
                if (!isProductSubs(mPurchase.getSku())) {
                    OrderManager.addOrderPendingConsumed(mContext, mPurchase.getPurchaseToken());
                    if (billingAgent != null) {
                        billingAgent.consumePurchase(mPurchase);
                    }
                }
                // The progress dialog is closed for both the success and the failure result; the
                // exception path relies on showRetryDialog to close it.
                if (billingAgent != null) {
                    billingAgent.hideBillingProcessDialog();
                }
            } catch (Exception e) {
                if (mBillingAgent.get() != null) {
                    mBillingAgent.get().showRetryDialog(mPurchase);
                }
                Map<String, String> prop = new HashMap<>();
                prop.put("country", VipUtil.getCountryCode(mContext));
                prop.put("type", mPurchase.getSku());
                StatAgent.onEvent(mContext, "vip_purchase_change_fail", prop);
            }
        }
    }

    /**
     * Closes the other billing dialogs on the UI thread and opens the VIP welcome page. Nothing is
     * shown if dialogs are off or the host activity is finishing.
     */
    @SuppressLint("InflateParams")
    private void showPremiumCongratsDialog() {
        if (mActivities.isEmpty()) {
            return;
        }
        final Activity activity = mActivities.getLast();
        if (mAllowShowDialog && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBillingProcessDialog();
                    hideRetryDialog();
                    hideGooglePlayServiceUnavailableDialog();

                    try {
                        VipFactory.getVipHelper().showWelcomePage(activity);
                    } catch (AppTypeNotFoundException e) {
                        DebugLog.exception(e);
                    }
                }
            });
        }
    }

    /**
     * The BillingManager callbacks, run against the newest tracked activity.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished(int resultCode) {
            // Closing the progress dialog first also ends the one shown by the service-unavailable
            // retry button while the connection restarts.
            hideBillingProcessDialog();

            if (mActivities.isEmpty()) {
                return;
            }
            Activity activity = mActivities.getLast();
            // Code 3 is logged and stored as billing unavailable, and any other code stores it as
            // available, which isBillingFeatureAvailable then reads.
            if (resultCode == 3) {
                Map<String, String> prop = new HashMap<>();
                prop.put("country", VipUtil.getCountryCode(activity));
                StatAgent.onEvent(activity, "vip_billing_service_unavailable", prop);

                SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
                prefs.edit().putBoolean(PREF_IS_BILLING_AVAILABLE, false).apply();
            } else {
                SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
                prefs.edit().putBoolean(PREF_IS_BILLING_AVAILABLE, true).apply();
            }

            // Code -1 offers the retry dialog, which shows progress and calls
            // startServiceConnection again.
            if (resultCode == -1) {
                showGooglePlayServiceUnavailableDialog();
            }

            // With code 0, a purchase requested while disconnected is replayed once and then
            // cleared, so a later setup does not launch it again.
            if (resultCode == 0) {
                if (!activity.isFinishing()
                    && !TextUtils.isEmpty(mPendingSkuId)
                    && !TextUtils.isEmpty(mPendingSkuType)) {
                    initiatePurchaseFlow(mPendingSkuId, mPendingOldSkuId, mPendingSkuType);

                    mPendingSkuId = null;
                    mPendingSkuType = null;
                    mPendingOldSkuId = null;
                }
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            if (mActivities.isEmpty()) {
                return;
            }
            Activity activity = mActivities.getLast();
            if (result == 0) {
                OrderManager.removeOrderPendingConsumed(activity, token);
                OrderManager.removeVerifiedOrder(activity, token);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Listeners are told before the early returns, so they hear every update, including
            // null or empty lists and updates with no activity left.
            mCachedPurchaseList = purchases;
            for (PurchaseUpdatedListener listener : mPurchaseUpdatedListeners) {
                listener.purchaseUpdated(mCachedPurchaseList);
            }

            if (mActivities.isEmpty()) {
                return;
            }
            Activity activity = mActivities.getLast();

            if (purchases == null || purchases.isEmpty()) {
                return;
            }
            // For each purchase the order of checks is: already verified, then in progress within
            // the timeout, then past the freeze window. Only a purchase that passes all three
            // starts a new verification.
            for (Purchase purchase : purchases) {
                // verify order.
                if (OrderManager.isVerifiedOrder(activity, purchase.getPurchaseToken())) {
                    if (!isProductSubs(purchase.getSku())) {
                        OrderManager.addOrderPendingConsumed(activity, purchase.getPurchaseToken());
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    }
                    if (OrderManager.isPendingVerifyOrder(activity, purchase.getPurchaseToken())) {
                        OrderManager.removePendingVerifyOrder(activity, purchase.getPurchaseToken());
                    }
                    continue;
                }
                // A token that was never verified reads 0 here, so its elapsed time is huge and
                // the freeze check below passes at once.
                SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
                long purchaseStartTime = prefs.getLong(purchase.getPurchaseToken(), 0);
                // Example: verification started at t. An update at t+90s with the token still
                // pending is skipped. At t+150s it has timed out, and since 150s is over 60s a new
                // attempt starts.
                boolean verifying = OrderManager.isPendingVerifyOrder(activity, purchase.getPurchaseToken())
                        && (System.currentTimeMillis() - purchaseStartTime) <= VERIFY_SINGLE_ORDER_TIMEOUT;
                if (verifying) {
                    // The order does not exceed two minutes and is being verified
                    continue;
                }

                // Verification starts only when VpnData reports billing support; otherwise the
                // purchase is left as is and is checked again on the next update.
                if (VpnData.isBillingSupported() && (System.currentTimeMillis() - purchaseStartTime) > VERIFY_SAME_ORDER_FREEZING_TIME) {
                    Map<String, String> prop = new HashMap<>();
                    prop.put("country", VipUtil.getCountryCode(activity));
                    StatAgent.onEvent(activity, "vip_purchase_success", prop);

                    sendPlayBuySuccessfulBroadcast(activity, purchase.getSku());

                    // The token is marked pending before the thread starts, and the thread's
                    // constructor then stores the start time used for both windows.
                    OrderManager.addPendingVerifyOrder(activity, purchase.getPurchaseToken());
                    showBillingProcessDialog();
                    VerifyOrderThread verifyOrderThread = new VerifyOrderThread(activity, BillingAgent.this, purchase);
                    verifyOrderThread.start();
                }
            }

        }

        @Override
        public void onGoogleServiceUnavailable() {
            showGooglePlayServiceUnavailableDialog();
        }

        @Override
        public void onPlayConsoleError(int response) {
            if (mActivities.isEmpty()) {
                return;
            }
            Activity activity = mActivities.getLast();
            if (mBillingProcessDialog != null && mBillingProcessDialog.isShowing()) {
                hideBillingProcessDialog();
                Toast.makeText(activity, R.string.google_play_console_error, Toast.LENGTH_SHORT).show();
            }

            Map<String, String> prop = new HashMap<>();
            prop.put("error_code", String.valueOf(response));
            prop.put("country", VipUtil.getCountryCode(activity));
            StatAgent.onEvent(activity, "play_billing_console_error", prop);
        }
    }

    /**
     * Does nothing if the dialog is already showing, no activity is tracked, the host is
     * finishing, or dialogs are off. Otherwise it closes the other two dialogs and shows this one.
     */
    private void showBillingProcessDialog() {
        if (mBillingProcessDialog != null && mBillingProcessDialog.isShowing()) {
            return;
        }
        if (mActivities.isEmpty()) {
            return;
        }
        final Activity activity = mActivities.getLast();
        if (activity.isFinishing() || !mAllowShowDialog) {
            return;
        }

        // The dialog is built only when the field is null; hideBillingProcessDialog nulls it after
        // dismissing, so the next show builds it again.
        if (mBillingProcessDialog == null) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setCancelable(true);

            View view = LayoutInflater.from(activity).inflate(R.layout.layout_dlg_transform, null);

            TextView messageView = view.findViewById(R.id.vip_transform_message);
            TextView titleView = view.findViewById(R.id.vip_transform_title);
            messageView.setText(activity.getString(R.string.transform_vip_msg));
            titleView.setText(activity.getString(R.string.transform_vip_title));

            builder.setView(view);
            mBillingProcessDialog = builder.create();
            mBillingProcessDialog.setCanceledOnTouchOutside(false);
        }

        // Show can throw if the window is no longer valid; that case is swallowed, so only the
        // dialog fails to appear.
        try {
            hideGooglePlayServiceUnavailableDialog();
            hideRetryDialog();
            mBillingProcessDialog.show();
        } catch (Exception ignored) {
        }

    }

    /**
     * Posted to the UI thread because VerifyOrderThread calls it from the background.
     */
    private void hideBillingProcessDialog() {
        if (mActivities.isEmpty()) {
            return;
        }
        final Activity activity = mActivities.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBillingProcessDialog != null
                    && mBillingProcessDialog.isShowing()) {
                    try {
                        mBillingProcessDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                    mBillingProcessDialog = null;
                }
            }
        });
    }

    /**
     * The plain purchase entry point. It passes no old SKU and logs a click stat after starting
     * the flow or queuing the request.
     */
    public void initiatePurchaseFlow(String skuId, String billingType) {
        initiatePurchaseFlow(skuId, null, billingType);
        VipAgent.sendStat("vip_purchase_click", "type", skuId);
    }

    /**
     * Turning dialogs on here allows progress, retry and congrats UI for this purchase. A
     * non-empty oldSkuId is passed as a one-item list to the replacement variant of the
     * BillingManager call.
     */
    public void initiatePurchaseFlow(String skuId, String oldSkuId, String billingType) {
        if (mActivities.isEmpty()) {
            return;
        }
        Activity activity = mActivities.getLast();
        mAllowShowDialog = true;
        if (mBillingManager != null && mBillingManager.isBillingServiceConnected()) {
            if (TextUtils.isEmpty(oldSkuId)) {
                mBillingManager.initiatePurchaseFlow(activity, skuId, billingType);
            } else {
                ArrayList<String> oldSkuIds = new ArrayList<>();
                oldSkuIds.add(oldSkuId);
                mBillingManager.initiatePurchaseFlow(activity, skuId, oldSkuIds, billingType);
            }
            mPendingSkuId = null;
            mPendingSkuType = null;
        } else {
            // While disconnected, the request is stored so onBillingClientSetupFinished can replay
            // it after a successful setup, and the user is told the service is not ready.
            mPendingSkuId = skuId;
            mPendingSkuType = billingType;
            mPendingOldSkuId = oldSkuId;
            Toast.makeText(activity, R.string.tips_service_not_ready, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Defaults to true until a setup result has been stored, so billing is treated as available
     * before the first connection.
     */
    public boolean isBillingFeatureAvailable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_IS_BILLING_AVAILABLE, true);
    }

    /**
     * Only vpn_day_30 and vpn_day_180 are treated as consumable; every other id, null included,
     * counts as a subscription and is never consumed.
     */
    private static boolean isProductSubs(String productId) {
        boolean isDay30 = TextUtils.equals(productId, "vpn_day_30");
        boolean isDay180 = TextUtils.equals(productId, "vpn_day_180");
        return !isDay30 && !isDay180;
    }

    /**
     * The field is cleared even when the dialog was not showing, so a stale reference is not
     * reused.
     */
    private void hideRetryDialog() {
        if (mRetryDialog != null && mRetryDialog.isShowing()) {
            try {
                mRetryDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        mRetryDialog = null;
    }

    /**
     * Offers a retry or feedback after a verification failure. It is posted to the UI thread
     * because the failing thread calls it.
     */
    private void showRetryDialog(final Purchase purchase) {
        if (mActivities.isEmpty()) {
            return;
        }
        final Activity activity = mActivities.getLast();
        if (activity.isFinishing() || !mAllowShowDialog) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideBillingProcessDialog();
                hideRetryDialog();
                hideGooglePlayServiceUnavailableDialog();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry starts a new VerifyOrderThread for the same purchase, and its
                        // constructor resets the token's start time.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            showBillingProcessDialog();
                            VerifyOrderThread verifyOrderThread = new VerifyOrderThread(activity, BillingAgent.this, purchase);
                            verifyOrderThread.start();
                        } else {
                            // The built-in text is replaced by the remote config value when that
                            // config exists. If the key is missing, optString gives an empty
                            // string, and the feedback screen then opens without the preset item
                            // and source extras.
                            String defValue = "Can't become VIP after payment.";
                            JSONObject configs = FirebaseConfigManager.getFirebaseConfigs(REMOTE_KEY_PREMIUM_PLAN_FEEDBACK_CONFIG);
                            if (configs != null) {
                                defValue = configs.optString(KEY_PREMIUM_PLAN_FEEDBACK);
                            }

                            Intent intent = new Intent(activity, ACFeedbackActivity.class);
                            if (VpnData.user != null) {
                                intent.putExtra("user_id", VpnData.user.mRealId);
                                intent.putExtra("token", VpnData.user.userToken);
                            }
                            if (!TextUtils.isEmpty(defValue)) {
                                intent.putExtra("default_expand_item", defValue);
                                intent.putExtra("fb_source", 9);
                            }

                            activity.startActivity(intent);
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                builder.setTitle(R.string.transform_error_title);
                builder.setMessage(R.string.error_charge_failed);
                builder.setPositiveButton(R.string.transform_retry, listener);
                builder.setNegativeButton(R.string.transform_feedback, listener);
                mRetryDialog = builder.show();
            }
        });

    }

    /**
     * Consumption is posted to the UI thread and skipped while disconnected. The token stays
     * pending-consumed, so a later update retries it.
     */
    private void consumePurchase(final Purchase purchase) {
        if (mActivities.isEmpty()) {
            return;
        }
        Activity activity = mActivities.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBillingManager.isBillingServiceConnected()) {
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());
                }
            }
        });
    }

    /**
     * The field is cleared only after a dismiss, unlike hideRetryDialog, so a dialog that was
     * built but hidden is reused by the next show.
     */
    private void hideGooglePlayServiceUnavailableDialog() {
        if (mServiceUnavailableDialog != null && mServiceUnavailableDialog.isShowing()) {
            try {
                mServiceUnavailableDialog.dismiss();
            } catch (Exception ignored) {
            }
            mServiceUnavailableDialog = null;
        }
    }

    /**
     * Shown at most once at a time, and only while dialogs are on and the host is active; it
     * replaces the retry and progress dialogs.
     */
    private void showGooglePlayServiceUnavailableDialog() {
        if (mServiceUnavailableDialog != null && mServiceUnavailableDialog.isShowing()) {
            return;
        }
        if (mActivities.isEmpty()) {
            return;
        }
        final Activity activity = mActivities.getLast();
        if (!mAllowShowDialog || activity.isFinishing()) {
            return;
        }

        if (mServiceUnavailableDialog == null) {
            mServiceUnavailableDialog = new android.support.v7.app.AlertDialog.Builder(activity)
                    .setMessage(R.string.vip_google_play_service_unavailable)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mBillingManager != null) {
                                showBillingProcessDialog();
                                // Reconnecting leads to onBillingClientSetupFinished, which closes
                                // the progress dialog just shown and replays any pending purchase.
                                mBillingManager.startServiceConnection();
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            mServiceUnavailableDialog.setCanceledOnTouchOutside(false);
        }

        try {
            hideRetryDialog();
            hideBillingProcessDialog();
            mServiceUnavailableDialog.show();
        } catch (Exception ignored) {
        }

    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it. It is sent
     * just before verification starts, not after it succeeds.
     */
    private void sendPlayBuySuccessfulBroadcast(Context context, String skuId) {
        Intent intent = new Intent(VipUtil.getVipAction(context, VipConstant.BROADCAST_PLAY_BUY_SUCCESSFUL));
        intent.putExtra("product_id", skuId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
