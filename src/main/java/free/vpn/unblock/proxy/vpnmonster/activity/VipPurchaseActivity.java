/*
 * Lets a non-VIP user pick a subscription and shows a VIP user's current plan, renewal status and
 * end date. BaseActivity.onCreate calls initViews first, which inflates either the VIP info stub
 * or one of two product layouts chosen by a stored show type; only afterwards does onCreate here
 * set up billing. Prices come from a once-a-day cache in the billing.prefs preferences, or from an
 * asynchronous SKU query whose handler writes both the cache and this activity's fields and then
 * calls showPrices. The VIP block is redrawn by refreshVipInfo on every resume, after order
 * verification and after user reactivation, while purchase updates from the billing agent only
 * switch the auto-renew text.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.ActivateUserThread;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.PurchaseUpdatedListener;
import co.mellevel.lib.vip.engine.VipAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;
import co.mellevel.lib.vip.utils.VipConstant;
import co.mellevel.lib.vip.utils.VipUtil;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.common.GlobalFlags;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.PrefsUtil;
import free.vpn.unblock.proxy.vpnmonster.util.VipConfigChecker;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VipPurchaseActivity extends BaseActivity implements View.OnClickListener, PurchaseUpdatedListener {
    private TextView monthlyPriceView;
    private TextView yearPriceView;
    private BillingAgent billingAgent;
    /**
     * The price fields hold display strings; yearlyPrice is the per-month figure from
     * formatYearlyPrice, not the yearly total.
     */
    private String monthlyPrice;
    private String yearlyPrice;
    private String weeklyPrice;
    /**
     * Currency prefix taken from the store price; defaults to US$ when nothing is cached.
     */
    private String currencyUnit;
    private ConstraintLayout purchaseItemsLayout;

    /**
     * The VIP info views exist only after the info stub is inflated, in initViews for a VIP user
     * or lazily in inflateVipInfo; before that they are null.
     */
    private LinearLayout vipInfoLayout;
    private TextView vipTypeView;
    private TextView autoRenewStatusView;
    private TextView endTimeView;
    private LinearLayout endTimeLayout;
    private TextView autoRenewView;
    private PurchaseSuccessReceiver purchaseReceiver;

    /**
     * Redraws the VIP block once an order is verified; setupBilling registers it only for users
     * who are not VIP on entry.
     */
    private VipOrderVerifiedReceiver.IVipOrderVerifiedListener orderVerifiedListener = new VipOrderVerifiedReceiver.IVipOrderVerifiedListener() {
        @Override
        public void onVipVerifySuccess() {
            refreshVipInfo();
        }
    };

    /**
     * Keeps setupBilling from registering the verified-order observer more than once.
     */
    private boolean observerRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // billingAgent has to be assigned before setupBilling, which queries SKUs and adds this
        // activity as a purchase listener through it.
        billingAgent = BillingAgent.getInstance(this);
        setupBilling();

        if (purchaseReceiver == null) {
            purchaseReceiver = new PurchaseSuccessReceiver();
        }
        // Registered through the local broadcast manager, so only in-process broadcasts reach it;
        // the receiver just logs a stats event.
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(purchaseReceiver,
            new IntentFilter(VipUtil.getVipAction(activityContext, VipConstant.BROADCAST_PLAY_BUY_SUCCESSFUL)));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Called whether or not the observer was registered, including for users who were already
        // VIP on entry.
        VipOrderVerifiedReceiver.unRegisterObserver(this, orderVerifiedListener);
        if (purchaseReceiver != null) {
            LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(purchaseReceiver);
            purchaseReceiver = null;
        }
    }

    private void setupBilling() {
        // If the user needs reactivation, the activation thread runs on the pool, and
        // activateListener refreshes the VIP block when it reports state 102.
        if (ActivateUserThread.isNeedReactivate(this)) {
            VpnActivateReceiver.regObserver(this, activateListener);
            ThreadPoolManager.getInstance().addTask(new ActivateUserThread(this));
        }

        if (!VpnData.isVipUser()) {
            // All five values are read from the same billing.prefs file that SkuDetailsHandler
            // writes.
            monthlyPrice = getSharedPreferences("billing.prefs", MODE_PRIVATE).getString("vpn_sub_month", null);
            yearlyPrice = getSharedPreferences("billing.prefs", MODE_PRIVATE).getString("vpn_sub_year", null);
            weeklyPrice = getSharedPreferences("billing.prefs", MODE_PRIVATE).getString("vpn_sub_week", null);
            currencyUnit = getSharedPreferences("billing.prefs", MODE_PRIVATE).getString("key_currency_unit", "US$");
            long lastTime = getSharedPreferences("billing.prefs", MODE_PRIVATE).getLong("refresh_sku_prices_time", 0);
            // Cached prices are refreshed once a day
            boolean refreshPrice = System.currentTimeMillis() - lastTime > 24 * 3600 * 1000;
            // 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int. lastTime defaults to
            // 0, so with no recorded query the prices are always fetched, and any missing cached
            // price forces a query too. Example: a query made 25 hours ago gives 90,000,000 >
            // 86,400,000, so the prices are fetched again.
            if (refreshPrice || TextUtils.isEmpty(monthlyPrice) || TextUtils.isEmpty(yearlyPrice) || TextUtils.isEmpty(weeklyPrice)) {
                List<String> skuList = new ArrayList<>();
                skuList.add("vpn_sub_month");
                skuList.add("vpn_sub_year");
                skuList.add("vpn_sub_week");
                // The result arrives later in SkuDetailsHandler; until then the price views keep
                // what they already show.
                billingAgent.querySkuDetailsAsync("subs", skuList, new SkuDetailsHandler(this));
            } else {
                // Cached prices are fresh and complete, so no store query is made.
                showPrices();
            }
            if (!observerRegistered) {
                VipOrderVerifiedReceiver.registerObserver(this, orderVerifiedListener);
                observerRegistered = true;
            }
        }
        // Added for every user, VIP or not, so purchaseUpdated can keep the auto-renew text
        // current.
        billingAgent.addPurchaseUpdatedListener(this);
        // from is the extra supplied by the launching intent, or null if there is none.
        VipAgent.sendStat("vip_enter_page", "from", getIntent().getStringExtra("from"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so the VIP block matches the user data each time the screen
        // returns to the foreground.
        refreshVipInfo();
    }

    @Override
    public void purchaseUpdated(List<Purchase> list) {
        // Without purchases or a loaded user, there is nothing to match against.
        if (list == null || list.isEmpty() || VpnData.user == null) {
            return;
        }

        for (Purchase purchase : list) {
            // Only a purchase whose SKU equals the user's recorded product id is used.
            if (TextUtils.equals(purchase.getSku(), VpnData.user.getVipInfo().getProductId())) {
                // Returns from the whole method, not just this iteration, while the user is not
                // VIP.
                if (!VpnData.isVipUser()) {
                    return;
                }

                // Makes sure the info views exist before they are written, since the screen may
                // have opened in non-VIP mode.
                inflateVipInfo();
                if (purchase.isAutoRenewing()) {
                    autoRenewView.setText(getString(R.string.renewal_day));
                    autoRenewStatusView.setText(getString(R.string.vip_on_upper));
                } else {
                    autoRenewView.setText(getString(R.string.expired_day));
                    autoRenewStatusView.setText(getString(R.string.vip_off_upper));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalFlags.adLoaded = false;
    }

    private void refreshVipInfo() {
        // These defaults mean a null user leaves the screen unchanged.
        long remainTime = 0;
        long expireTime = 0;
        boolean autoRenewing = false;
        boolean isSeedVip = false;
        boolean isSubVip = false;

        VpnUser user = VpnData.user;
        if (null != user) {
            isSubVip = user.isSubUser();
            remainTime = user.getVipInfo().getRemainTime();
            isSeedVip = user.isVip();
            expireTime = user.getVipInfo().getExpireTime();
            autoRenewing = user.getVipInfo().isAutoRenewing();
        }

        // Any one of the three signals counts as VIP. A subscription supplies the end date;
        // otherwise the remaining seconds are used.
        if (isSubVip || isSeedVip || remainTime > 0) {
            inflateVipInfo();
            // The purchase layout is null when the screen opened as VIP, which is why it is
            // checked.
            if (null != purchaseItemsLayout) {
                purchaseItemsLayout.setVisibility(View.GONE);
            }
            // An unrecognised product id gives an empty type label.
            vipTypeView.setText(getProductTypeName(VpnData.user.getVipInfo().getProductId()));

            if (isSubVip) {
                showSubscriptionEnd(expireTime, autoRenewing);
            } else {
                showRemainingTime(remainTime);
            }
        }
    }

    /**
     * Maps a product id, ignoring case, to a label. Several monthly ids share one label and
     * several yearly ids share another; anything unmatched, including null, returns an empty
     * string.
     */
    private String getProductTypeName(String productId) {
        String typeName = "";
        if ("vpn_sub_1month_trial".equalsIgnoreCase(productId)) {
            typeName = getString(R.string.free_trial_vip);
        } else if ("vpn_sub_month".equalsIgnoreCase(productId)
            || "vpn_sub_month1".equalsIgnoreCase(productId)
            || "vpn_sub_month_try".equalsIgnoreCase(productId)
            || "vpn_sub_month_try_b".equalsIgnoreCase(productId)
            || "sub_monthly_save".equalsIgnoreCase(productId)) {
            typeName = getString(R.string.type_1_month_vip);
        } else if ("vpn_sub_year".equalsIgnoreCase(productId)
            || "vpn_sub_year1".equalsIgnoreCase(productId)
            || "vpn_sub_year_try".equalsIgnoreCase(productId)
            || "sub_yearly_save".equalsIgnoreCase(productId)) {
            typeName = getString(R.string.type_12_month_vip);
        } else if ("vpn_sub_week".equalsIgnoreCase(productId)) {
            typeName = getString(R.string.type_week_vip);
        }
        return typeName;
    }

    /**
     * timestamp is in milliseconds since the epoch and is printed with US month names whatever the
     * device locale. The auto-renew flag picks both the on/off status and the wording beside it.
     */
    private void showSubscriptionEnd(long timestamp, boolean autoRenewing) {
        java.text.SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        String text = format.format(new Date(timestamp));
        endTimeLayout.setVisibility(View.VISIBLE);
        endTimeView.setText(text);
        if (autoRenewing) {
            autoRenewStatusView.setText(getString(R.string.vip_on_upper));
            autoRenewView.setText(getString(R.string.renewal_day));
        } else {
            autoRenewStatusView.setText(getString(R.string.vip_off_upper));
            autoRenewView.setText(getString(R.string.expired_day));
        }
    }

    /**
     * vipSeconds counts seconds, so the end date is now plus vipSeconds * 1000 ms; for example,
     * 86400 ends one day from now. The status always reads off here because this path has no
     * subscription.
     */
    private void showRemainingTime(long vipSeconds) {
        autoRenewView.setText(getString(R.string.expired_day));
        autoRenewStatusView.setText(getString(R.string.vip_off_upper));
        endTimeLayout.setVisibility(View.VISIBLE);
        SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
        String endTime = format.format(new Date(System.currentTimeMillis() + vipSeconds * 1000));
        endTimeView.setText(endTime);
    }

    /**
     * Empty prices leave their views unchanged. The yearly view uses the monthly suffix because
     * yearlyPrice already holds the per-month share.
     */
    private void showPrices() {
        if (!TextUtils.isEmpty(monthlyPrice)) {
            monthlyPriceView.setText(getString(R.string.text_monthly_price_suffix, monthlyPrice));
        }
        if (!TextUtils.isEmpty(yearlyPrice)) {
            yearPriceView.setText(getString(R.string.text_monthly_price_suffix, yearlyPrice));
        }
    }

    @Override
    public void onClick(View v) {
        // type_a covers the plain options and type_b covers the two trial items from layout B; the
        // pair is logged as a single key/value entry.
        String vipType = "type_a";
        String term = "";
        // Each id starts the store purchase flow for one subscription SKU; a view matching none
        // still logs an event with an empty term under type_a.
        if (v.getId() == R.id.tv_free_trial_item) {
            term = "try free";
            billingAgent.initiatePurchaseFlow("vpn_sub_month_try", "subs");

        } else if (v.getId() == R.id.layout_year_item) {
            term = "yearly";
            billingAgent.initiatePurchaseFlow("vpn_sub_year", "subs");

        } else if (v.getId() == R.id.layout_monthly_item) {
            term = "monthly";
            billingAgent.initiatePurchaseFlow("vpn_sub_month", "subs");

        } else if (v.getId() == R.id.layout_yearly_trial_item) {
            vipType = "type_b";
            term = "yearly";
            billingAgent.initiatePurchaseFlow("vpn_sub_year_try", "subs");

        } else if (v.getId() == R.id.layout_monthly_trial_item) {
            vipType = "type_b";
            term = "monthly";
            billingAgent.initiatePurchaseFlow("vpn_sub_month_try_b", "subs");

        }

        Map<String, String> params = new HashMap<>();
        params.put(vipType, term);

        if ("type_a".equals(vipType)) {
            AppUtils.logEventWithParams(activityContext, "vip_purchase_click_a", params);
        } else {
            AppUtils.logEventWithParams(activityContext, "vip_purchase_click_b", params);
        }
    }

    /**
     * Inflates the VIP stub at most once, with vipInfoLayout acting as the done flag. An inflated
     * ViewStub removes itself from the hierarchy, so a later lookup returns null and the null
     * check stops a second inflate.
     */
    private void inflateVipInfo() {
        if (null == vipInfoLayout) {
            ViewStub stub = (ViewStub) findViewById(R.id.stub_vip_info);
            if (stub != null) {
                stub.inflate();
            }
            vipInfoLayout = (LinearLayout) findViewById(R.id.layout_vip_info);
            endTimeLayout = (LinearLayout) findViewById(R.id.layout_end_time);
            vipTypeView = (TextView) findViewById(R.id.tv_vip_type);
            autoRenewView = (TextView) findViewById(R.id.tv_auto_renew);
            autoRenewStatusView = (TextView) findViewById(R.id.tv_auto_renew_status);
            endTimeView = (TextView) findViewById(R.id.tv_end_time);
        }
    }

    /**
     * Only activation state 102 refreshes the VIP block; every other state is ignored.
     */
    private VpnActivateReceiver.IActivateListener activateListener = new VpnActivateReceiver.IActivateListener() {
        @Override
        public void onActivated(int activateState) {
            switch (activateState) {
                case 102:
                    refreshVipInfo();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Static, and holding the activity only weakly, so a slow billing response does not keep the
     * screen alive and skips it once it is gone; the application context is kept for preference
     * writes in either case.
     */
    private static class SkuDetailsHandler implements SkuDetailsResponseListener {

        private Context appContext;
        private WeakReference<VipPurchaseActivity> activityRef;

        SkuDetailsHandler(VipPurchaseActivity activity) {
            this.appContext = activity.getApplicationContext();
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Format similar to the format of monthly price.
         *
         * @return The yearly price divided by twelve months.
         */
        private String formatYearlyPrice(SkuDetails skuDetails) {
            // Example: 29,990,000 micros is 29.99; divided by 12 that is about 2.4992, which the
            // .## pattern prints as 2.5, so a price shown as $29.99 becomes $2.5.
            if (!TextUtils.isEmpty(skuDetails.getPrice())) {
                String prefix = extractCurrencySymbol(skuDetails);
                float yearlyPrice = skuDetails.getPriceAmountMicros() / 1000000f;
                float monthlyPrice = yearlyPrice / 12;
                DecimalFormat df = new DecimalFormat(".##");
                return prefix + df.format(monthlyPrice);
            }
            return null;
        }

        /**
         * Extract the currency symbol, i.e. everything before the first digit of the price.
         */
        private String extractCurrencySymbol(SkuDetails skuDetails) {
            String price = skuDetails.getPrice();
            if (TextUtils.isEmpty(price)) {
                return "US$";
            }

            // The scan stops at the first digit. Example: US$4.99 stops at index 3 and gives US$;
            // a price that starts with a digit gives an empty prefix, and one with no digit at all
            // falls back to the currency code.
            int index = 0;
            for (; index < price.length(); index++) {
                if (Character.isDigit(price.charAt(index))) {
                    break;
                }
            }

            if (index == price.length()) {
                return skuDetails.getPriceCurrencyCode();
            }
            return price.substring(0, index);
        }

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            // 0 is the billing library's OK code; any other response changes nothing, neither the
            // cache nor the timestamp.
            if (responseCode == 0) {
                // The timestamp is written before the list is read, so the next 24 hours use the
                // cache even if a SKU was absent from the response.
                appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit()
                    .putLong("refresh_sku_prices_time", System.currentTimeMillis())
                    .apply();

                VipPurchaseActivity activity = activityRef.get();
                // With the activity gone, results go only to the cache, and on this path only the
                // monthly price, the currency unit and the per-month yearly figure are stored.
                if (null == activity) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_month")) {
                            appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit()
                                .putString("vpn_sub_month", skuDetails.getPrice())
                                .putString("key_currency_unit", extractCurrencySymbol(skuDetails))
                                .apply();

                        } else if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_year")) {
                            String yearlyPrice = formatYearlyPrice(skuDetails);
                            if (!TextUtils.isEmpty(yearlyPrice)) {
                                appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit()
                                    .putString("vpn_sub_year", yearlyPrice)
                                    .apply();
                            }
                        }
                    }
                } else {
                    // With the activity alive, each value goes to both the cache and its field.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_month")) {
                            activity.monthlyPrice = skuDetails.getPrice();
                            activity.currencyUnit = extractCurrencySymbol(skuDetails);
                            appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit()
                                .putString("vpn_sub_month", skuDetails.getPrice())
                                .putString("key_currency_unit", activity.currencyUnit)
                                .apply();

                        } else if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_year")) {
                            String yearlyPrice = formatYearlyPrice(skuDetails);
                            if (!TextUtils.isEmpty(yearlyPrice)) {
                                appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit()
                                    .putString("vpn_sub_year", yearlyPrice)
                                    .apply();
                                activity.yearlyPrice = yearlyPrice;
                            }
                        } else if (TextUtils.equals(skuDetails.getSku(), "vpn_sub_week")) {
                            String weeklyPrice = skuDetails.getPrice();
                            if (!TextUtils.isEmpty(weeklyPrice)) {
                                appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit()
                                    .putString("vpn_sub_week", weeklyPrice)
                                    .apply();
                                activity.weeklyPrice = weeklyPrice;
                            }
                        }
                    }
                    // Called once after the loop so the views show all the prices that were
                    // updated together.
                    activity.showPrices();
                }
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_vip_purchase;
    }

    @Override
    public void initViews() {
        // A VIP user gets only the info stub and no product layout, so the price views and
        // purchaseItemsLayout are never assigned.
        if (VpnData.isVipUser()) {
            ViewStub stub = (ViewStub) findViewById(R.id.stub_vip_info);
            stub.inflate();
            vipInfoLayout = (LinearLayout) findViewById(R.id.layout_vip_info);
            endTimeLayout = (LinearLayout) findViewById(R.id.layout_end_time);
            vipTypeView = (TextView) findViewById(R.id.tv_vip_type);
            autoRenewView = (TextView) findViewById(R.id.tv_auto_renew);
            autoRenewStatusView = (TextView) findViewById(R.id.tv_auto_renew_status);
            endTimeView = (TextView) findViewById(R.id.tv_end_time);

        } else {
            // The stored show type picks the layout: 1 shows set A with or without a free-trial
            // item, 2 shows trial set B, and any other value inflates no product stub.
            int showType = PrefsUtil.getInt2(activityContext, "show_vip_product_type");
            if (showType == 1) {
                if (VipConfigChecker.isTrialAllowed(activityContext)) {
                    ViewStub stub = (ViewStub) findViewById(R.id.stub_vip_product_a);
                    stub.inflate();
                    findViewById(R.id.tv_free_trial_item).setOnClickListener(this);

                } else {
                    ViewStub stub = (ViewStub) findViewById(R.id.stub_vip_product_a_no_trial);
                    stub.inflate();
                }

                AppUtils.logEvent(activityContext, "vip_enter_page_a");
                findViewById(R.id.layout_monthly_item).setOnClickListener(this);
                findViewById(R.id.layout_year_item).setOnClickListener(this);

            } else if (showType == 2) {
                ViewStub stub = (ViewStub) findViewById(R.id.stub_vip_product_b);
                stub.inflate();
                AppUtils.logEvent(activityContext, "vip_enter_page_b");

                TextView tvFreeTrialDesc = (TextView) findViewById(R.id.tv_free_trial_desc);
                String desc = getString(R.string.desc_first_trial);
                int pos = desc.indexOf(getString(R.string.tips_cancel_vip));
                SpannableString content = new SpannableString(desc);
                // Everything before the cancel-tip text within the description is made bold and
                // 1.5 times larger.
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new RelativeSizeSpan(1.5f), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvFreeTrialDesc.setText(content);

                findViewById(R.id.layout_monthly_trial_item).setOnClickListener(this);
                findViewById(R.id.layout_yearly_trial_item).setOnClickListener(this);
            }

            // Bound after either product stub is inflated; showPrices writes to the two price
            // views.
            purchaseItemsLayout = (ConstraintLayout) findViewById(R.id.layout_purchase_items);
            monthlyPriceView = (TextView) findViewById(R.id.tv_monthly_price);
            yearPriceView = (TextView) findViewById(R.id.tv_year_price);
        }
    }

    /**
     * Static, so it holds no reference to the activity; it only logs the bought SKU, under type_b
     * when the show type is 2 and under type_a otherwise.
     */
    private static class PurchaseSuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String skuId = intent.getStringExtra("product_id");
            int showType = PrefsUtil.getInt2(context, "show_vip_product_type");

            Map<String, String> params = new HashMap<>();
            if (2 == showType) {
                params.put("type_b", skuId);
                AppUtils.logEventWithParams(context, "vip_purchase_success_b", params);

            } else {
                params.put("type_a", skuId);
                AppUtils.logEventWithParams(context, "vip_purchase_success_a", params);
            }
        }
    }
}
