/*
 * Shows the user's VIP status and, for users who are not VIP, the prices of the monthly and yearly
 * subscriptions, with buy buttons that start a purchase through BillingAgent. onCreate builds the
 * views and then initData loads prices: cached prices from "billing.prefs" are used if both are
 * present and less than a day old, otherwise SkuDetailsQuery fetches them, stores them and pushes
 * them back into this activity's fields. updateVipStatus runs on every resume and again when an
 * order is verified or activation returns result 102, switching the screen between the purchase
 * layouts and the subscription details. Purchase updates only relabel the auto-renew text for the
 * product the user currently owns. Listeners registered during creation are removed in onDestroy.
 */
package co.mellevel.lib.vip.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.fb.activity.ACFaqActivity;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.ActivateUserThread;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.PurchaseUpdatedListener;
import co.mellevel.lib.vip.engine.VipAgent;
import co.mellevel.lib.vip.fragment.VipAdFragment;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VipMainActivity extends AppCompatActivity implements PurchaseUpdatedListener {

    /**
     * Preference key for when prices were last fetched; it is written only after a successful
     * query, and the stored value is compared against TIME_INTERVAL_FOR_ONE_DAY.
     */
    private static final String PREF_KEY_REFRESH_SKU_PRICES_TIME = "refresh_sku_prices_time";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; the multiplication ends in a long literal, so the whole
     * product is computed as a long.
     */
    private static final long TIME_INTERVAL_FOR_ONE_DAY = 24 * 3600 * 1000L;
    private static final String PREF_KEY_CURRENCY_UNIT = "key_currency_unit";
    private CheckedTextView mTextViewFeature1;
    private CheckedTextView mTextViewFeature2;

    private TextView mTextViewDays;
    private TextView mTextViewDaysLeft;
    private TextView mVipMonthPriceTv;
    private TextView mVipYearPriceTv;
    private RelativeLayout mYearLayout;
    private RelativeLayout mMonthLayout;
    private VipAdFragment mVipAdFragment;
    private LinearLayout mSubInfoLayout;
    private TextView mAutoRenewTv;
    private TextView mTimeEndTv;
    private TextView mEndTimeDescTv;
    private LinearLayout mEndTimeLayout;

    /**
     * Display strings, not amounts: the month value is the store's formatted price, and the year
     * value is already divided into a per-month figure by getMonthlyPriceFrom12Months.
     */
    private String mSkuPriceFor1Month;
    private String mSkuPriceFor1Year;
    /**
     * Leading currency text, such as "$", used in the free trial label; it falls back to "US$"
     * when nothing has been cached.
     */
    private String mCurrencyCode;

    /**
     * The trial views are inflated only by showFreeVipItem, so mTryFreeTv and mTryFreeLayout stay
     * null until then.
     */
    private ViewStub mTryVipStub;
    private TextView mTryFreeTv;
    private RelativeLayout mTryFreeLayout;

    private BillingAgent mBillingAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before initViews because the click listener and initData both use it.
        mBillingAgent = BillingAgent.getInstance(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vip_main);
        initViews();
        initData();
    }

    private void initViews() {
        initToolbar();

        mTextViewDays = (TextView) findViewById(R.id.textViewDays);
        mTextViewDaysLeft = (TextView) findViewById(R.id.textViewDaysLeft);

        mTextViewFeature1 = (CheckedTextView) findViewById(R.id.textViewFeature1);
        mTextViewFeature2 = (CheckedTextView) findViewById(R.id.textViewFeature2);

        mMonthLayout = (RelativeLayout) findViewById(R.id.buy_month_layout);
        mVipMonthPriceTv = (TextView) findViewById(R.id.vip_month_price_tv);
        mYearLayout = (RelativeLayout) findViewById(R.id.buy_year_layout);
        mVipYearPriceTv = (TextView) findViewById(R.id.vip_year_price_tv);
        mVipAdFragment = (VipAdFragment) getSupportFragmentManager().findFragmentById(R.id.vip_ad_fragment);
        mAutoRenewTv = (TextView) findViewById(R.id.auto_renew_tv);
        mSubInfoLayout = (LinearLayout) findViewById(R.id.sub_info_layout);
        mEndTimeLayout = (LinearLayout) findViewById(R.id.end_time_layout);
        mTimeEndTv = (TextView) findViewById(R.id.time_end_tv);
        mEndTimeDescTv = (TextView) findViewById(R.id.vip_end_time_desc_tv);
        mTryVipStub = (ViewStub) findViewById(R.id.vip_try_stub);

        mMonthLayout.setOnClickListener(mClickListener);
        mYearLayout.setOnClickListener(mClickListener);

        // The listener is registered before the task is queued, so the activation result cannot
        // arrive before anyone is listening.
        if (ActivateUserThread.isNeedReactivate(this)) {
            VpnActivateReceiver.regObserver(this, mActivateListener);
            ThreadPoolManager.getInstance().addTask(new ActivateUserThread(this));
        }
    }

    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
    }

    /**
     * Price loading, ad loading and the order-verified observer apply only to users who are not
     * VIP; the purchase listener and the entry stat apply to everyone.
     */
    private void initData() {
        if (!VpnData.isVipUser()) {
            mSkuPriceFor1Month = getSharedPreferences("billing.prefs", MODE_PRIVATE).getString("vpn_sub_month1", null);
            mSkuPriceFor1Year = getSharedPreferences("billing.prefs", MODE_PRIVATE).getString("vpn_sub_year1", null);
            mCurrencyCode = getSharedPreferences("billing.prefs", MODE_PRIVATE).getString(PREF_KEY_CURRENCY_UNIT, "US$");
            long lastRefreshTime = getSharedPreferences("billing.prefs", MODE_PRIVATE).getLong(PREF_KEY_REFRESH_SKU_PRICES_TIME, 0);
            // With no stored time the default is 0, so the difference is far above one day and the
            // first visit always queries the store.
            boolean needRefresh = System.currentTimeMillis() - lastRefreshTime > TIME_INTERVAL_FOR_ONE_DAY;
            // A fresh timestamp alone is not enough: if either cached price is empty, the store is
            // queried again.
            if (!needRefresh && !TextUtils.isEmpty(mSkuPriceFor1Month) && !TextUtils.isEmpty(mSkuPriceFor1Year)) {
                updatePrice();
            } else {
                List<String> skuList = new ArrayList<>();
                skuList.add("vpn_sub_month1");
                skuList.add("vpn_sub_year1");
                // SkuDetailsQuery holds the activity weakly, so a response that arrives after the
                // activity is gone only updates the preferences.
                mBillingAgent.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, new SkuDetailsQuery(this));
            }

            // The ad placement depends on whether the VPN is connected at the moment the page
            // opens; it is not re-chosen later.
            if (VpnAgent.getInstance().isConnected()) {
                new AdLoader.AdRequestBuilder(this)
                        .setPlacementName("vpn_vip_connected")
                        .setReload(true)
                        .build()
                        .load();
            } else {
                new AdLoader.AdRequestBuilder(this)
                        .setPlacementName("vpn_vip_disconnected")
                        .setReload(true)
                        .build()
                        .load();
            }
            VipOrderVerifiedReceiver.registerObserver(this, mVipOrderVerifiedListener);
        }
        // Removed in onDestroy; purchaseUpdated depends on this registration.
        mBillingAgent.addPurchaseUpdatedListener(this);

        // Records the "from" extra; if the starting intent had no such extra, the value passed is
        // null.
        VipAgent.sendStat("vip_enter_page", "from", getIntent().getStringExtra("from"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the status is refreshed after returning from the purchase flow
        // or the FAQ screen.
        updateVipStatus();
    }

    /**
     * Reads VpnData.user once; with no user, every flag stays false and every time stays 0, so the
     * screen shows the non-VIP layout.
     */
    private void updateVipStatus() {
        VpnUser user = VpnData.user;
        long expireTimeForSub = 0;
        long expireTimeForInApp = 0;
        boolean isSub = false;
        boolean isAutoRenewing = false;
        boolean isVip = false;

        if (user != null) {
            expireTimeForInApp = user.getVipInfo().getExpireTime();
            isSub = user.isSubUser();
            expireTimeForSub = user.getVipInfo().getRemainTime();
            isVip = user.isVip();
            isAutoRenewing = user.getVipInfo().isAutoRenewing();
        }

        if (isSub) {
            mTextViewDays.setVisibility(View.GONE);
            mTextViewDaysLeft.setVisibility(View.GONE);
        } else {
            if (expireTimeForSub > 0) {
                mTextViewDays.setVisibility(View.VISIBLE);
                mTextViewDaysLeft.setVisibility(View.VISIBLE);
                // The remaining time is treated as seconds: one hour is added, then it is
                // truncated to whole hours and whole days. For example, 86,399 s gives 89,999 /
                // 3600 = 24 hours, which is 1 day, and 172,800 s gives 49 hours, which is 2 days.
                long daysLeft = ((expireTimeForSub + 3600) / 3600) / 24;
                mTextViewDays.setText(String.valueOf(daysLeft));
                mTextViewDaysLeft.setText(R.string.vip_days_remain);
            } else {
                mTextViewDays.setVisibility(View.GONE);
                mTextViewDaysLeft.setVisibility(View.GONE);
            }
        }

        mTextViewFeature1.setChecked(isVip);
        mTextViewFeature2.setChecked(isVip);

        mVipAdFragment.hideView(isVip);


        // Subscribers are shown getExpireTime as an absolute date together with their renewal
        // state; other VIP users are shown a date computed from the remaining seconds.
        if (isVip) {
            mSubInfoLayout.setVisibility(View.VISIBLE);
            if (isSub) {
                showSubVipTime(expireTimeForInApp, isAutoRenewing);
            } else {
                showInAppVipTime(expireTimeForSub);
            }
        } else {
            mSubInfoLayout.setVisibility(View.GONE);
        }

        if (isVip) {
            mMonthLayout.setVisibility(View.GONE);
            mYearLayout.setVisibility(View.GONE);
            // The trial layout exists only after showFreeVipItem has inflated the stub, so it is
            // touched only when it is not null.
            if (mTryFreeLayout != null) {
                mTryFreeLayout.setVisibility(View.GONE);
            }
        } else {
            mMonthLayout.setVisibility(View.VISIBLE);
            mYearLayout.setVisibility(View.VISIBLE);
            if (mTryFreeLayout != null) {
                mTryFreeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * expireTime is taken as epoch milliseconds and formatted with the US locale, for example "Mar
     * 05,2024", whatever the device language is.
     */
    private void showSubVipTime(long expireTime, boolean isAutoRenewing) {
        String end = new SimpleDateFormat("MMM dd,yyyy", Locale.US).format(new Date(expireTime));

        mEndTimeLayout.setVisibility(View.VISIBLE);
        mTimeEndTv.setText(end);

        if (isAutoRenewing) {
            mAutoRenewTv.setText(getString(R.string.vip_on_upper));
            mEndTimeDescTv.setText(R.string.vip_text_renew_day);
        } else {
            mAutoRenewTv.setText(getString(R.string.vip_off_upper));
            mEndTimeDescTv.setText(R.string.vip_text_expire_day);
        }
    }

    /**
     * Non-subscription VIP never renews, so the label is always set to off and the text shows the
     * expiry day.
     */
    private void showInAppVipTime(long expireTimeForSub) {
        mAutoRenewTv.setText(getString(R.string.vip_off_upper));
        mEndTimeLayout.setVisibility(View.VISIBLE);
        mEndTimeDescTv.setText(R.string.vip_text_expire_day);
        // The remaining time is in seconds, so it is multiplied by 1000 and added to the current
        // time; 172,800 s gives a date two days from now.
        String end = new SimpleDateFormat("MMM dd,yyyy", Locale.US).format(new Date(System.currentTimeMillis() + expireTimeForSub * 1000L));
        mTimeEndTv.setText(end);
    }

    /**
     * Empty prices leave the views as they are, so a price fetch that fails keeps whatever text
     * the layout already shows.
     */
    private void updatePrice() {
        if (!TextUtils.isEmpty(mSkuPriceFor1Month)) {
            mVipMonthPriceTv.setText(getString(R.string.vip_monthly_price_suffix, mSkuPriceFor1Month));
        }
        if (!TextUtils.isEmpty(mSkuPriceFor1Year)) {
            // The same per-month suffix is used for the year because mSkuPriceFor1Year already
            // holds the yearly price divided by 12.
            mVipYearPriceTv.setText(getString(R.string.vip_monthly_price_suffix, mSkuPriceFor1Year));
        }
    }

    /**
     * Public so that code outside this class can reveal the free trial offer; the stub is inflated
     * on the first call only, because a ViewStub can be inflated only once.
     */
    public void showFreeVipItem() {
        if (mTryFreeTv == null) {
            mTryVipStub.inflate();
            mTryFreeTv = (TextView) findViewById(R.id.vip_try_price_tv);
            mTryFreeLayout = (RelativeLayout) findViewById(R.id.try_free_layout);
            mTryFreeLayout.setOnClickListener(mClickListener);
        }
        mTryFreeLayout.setVisibility(View.VISIBLE);
        // Uses the current mCurrencyCode, so calling this before prices load shows the cached or
        // default "US$" unit.
        mTryFreeTv.setText(getString(R.string.text_try_price, mCurrencyCode));
        VipAgent.sendStat("vip_purchase_try_show");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vip_faq, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) return false;

        final int menuId = item.getItemId();
        if (menuId == R.id.vip_menu_faq) {
            Intent intent = new Intent(this, ACFaqActivity.class);
            // The FAQ screen receives "vip_user" or "vip", depending on VIP state at the time of
            // the click.
            intent.putExtra("type", VpnData.isVipUser() ? "vip_user" : "vip");
            startActivity(intent);
            return true;
        } else if (menuId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void purchaseUpdated(List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty() || VpnData.user == null)
            return;

        for (Purchase purchase : purchases) {
            if (TextUtils.equals(purchase.getSku(), VpnData.user.getVipInfo().getProductId())) {
                if (purchase.isAutoRenewing()) {
                    mAutoRenewTv.setText(R.string.vip_on_upper);
                    mEndTimeDescTv.setText(R.string.vip_text_renew_day);
                } else {
                    mAutoRenewTv.setText(R.string.vip_off_upper);
                    mEndTimeDescTv.setText(R.string.vip_text_expire_day);
                }
                break;
            }
        }
    }

    /**
     * Each layout starts a subscription purchase for its own SKU; the trial layout is clickable
     * only after showFreeVipItem has set this listener on it.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.buy_month_layout) {
                mBillingAgent.initiatePurchaseFlow("vpn_sub_month1", BillingClient.SkuType.SUBS);
            } else if (id == R.id.buy_year_layout) {
                mBillingAgent.initiatePurchaseFlow("vpn_sub_year1", BillingClient.SkuType.SUBS);
            } else if (id == R.id.try_free_layout) {
                mBillingAgent.initiatePurchaseFlow("vpn_sub_1month_trial", BillingClient.SkuType.SUBS);
            }
        }
    };

    /**
     * Registered only for users who were not VIP when the page opened, so a verified order
     * switches the screen to the VIP layout.
     */
    private VipOrderVerifiedReceiver.IVipOrderVerifiedListener mVipOrderVerifiedListener = new VipOrderVerifiedReceiver.IVipOrderVerifiedListener() {
        @Override
        public void onVipVerifySuccess() {
            updateVipStatus();
        }
    };

    private VpnActivateReceiver.IActivateListener mActivateListener = new VpnActivateReceiver.IActivateListener() {
        @Override
        public void onActivated(int result) {
            // Any result other than 102 leaves the screen unchanged.
            if (result == 102) {
                updateVipStatus();
            }
        }
    };

    /**
     * Static, so it holds no implicit reference to the activity; the application context is kept
     * strongly so the prices can still be saved after the activity is destroyed.
     */
    private static class SkuDetailsQuery implements SkuDetailsResponseListener {
        private Context mApplicationContext;
        private WeakReference<VipMainActivity> mActivityWeakReference;

        SkuDetailsQuery(VipMainActivity context) {
            this.mApplicationContext = context.getApplicationContext();
            this.mActivityWeakReference = new WeakReference<>(context);
        }

        @Override
        public void onSkuDetailsResponse(int resultCode, List<SkuDetails> skuDetailsList) {
            if (resultCode != BillingClient.BillingResponse.OK)
                return;
            // The refresh time is saved before the list is read, so even an OK response with no
            // matching SKUs delays the next query by a day.
            mApplicationContext.getSharedPreferences("billing.prefs", MODE_PRIVATE)
                    .edit()
                    .putLong(PREF_KEY_REFRESH_SKU_PRICES_TIME, System.currentTimeMillis())
                    .apply();
            // If the activity is gone, prices are only written to preferences for the next visit;
            // otherwise they are also copied into its fields and shown.
            VipMainActivity activity = mActivityWeakReference.get();
            if (activity == null) {
                for (SkuDetails details : skuDetailsList) {
                    if (TextUtils.equals(details.getSku(), "vpn_sub_month1")) {
                        mApplicationContext.getSharedPreferences("billing.prefs", MODE_PRIVATE)
                                .edit()
                                .putString("vpn_sub_month1", details.getPrice())
                                .putString(PREF_KEY_CURRENCY_UNIT, getPriceUnit(details))
                                .apply();
                    } else if (TextUtils.equals(details.getSku(), "vpn_sub_year1")) {
                        // Yearly SKUs store a per-month figure; when the store returns an empty
                        // price, nothing is written and the old cached value is kept.
                        String priceFor12Month = getMonthlyPriceFrom12Months(details);
                        if (!TextUtils.isEmpty(priceFor12Month)) {
                            mApplicationContext.getSharedPreferences("billing.prefs", MODE_PRIVATE)
                                    .edit()
                                    .putString("vpn_sub_year1", priceFor12Month)
                                    .apply();
                        }
                    }
                }
                return;
            }
            for (SkuDetails details : skuDetailsList) {
                if (TextUtils.equals(details.getSku(), "vpn_sub_month1")) {
                    activity.mSkuPriceFor1Month = details.getPrice();
                    activity.mCurrencyCode = getPriceUnit(details);
                    mApplicationContext.getSharedPreferences("billing.prefs", MODE_PRIVATE)
                            .edit()
                            .putString("vpn_sub_month1", details.getPrice())
                            .putString(PREF_KEY_CURRENCY_UNIT, activity.mCurrencyCode)
                            .apply();
                } else if (TextUtils.equals(details.getSku(), "vpn_sub_year1")) {
                    String priceFor12Month = getMonthlyPriceFrom12Months(details);
                    if (!TextUtils.isEmpty(priceFor12Month)) {
                        mApplicationContext.getSharedPreferences("billing.prefs", MODE_PRIVATE)
                                .edit()
                                .putString("vpn_sub_year1", priceFor12Month)
                                .apply();
                        activity.mSkuPriceFor1Year = priceFor12Month;
                    }
                }
            }
            // Called once after every SKU has been processed, so both price views update together.
            activity.updatePrice();
        }

        /**
         * Turns the yearly price into a per-month string. For example, 47,990,000 micros becomes
         * 47.99, and 47.99 / 12 = 3.999, which prints as "4.00", so "$4.00" is returned. The
         * number is always formatted with a dot as the decimal mark.
         */
        private String getMonthlyPriceFrom12Months(SkuDetails skuDetails) {
            if (TextUtils.isEmpty(skuDetails.getPrice())) {
                return null;
            }

            String currencyUnit = getPriceUnit(skuDetails);
            // Uses the micros amount rather than parsing the formatted price, so grouping and
            // decimal marks in the display string do not matter.
            float yearPrice = skuDetails.getPriceAmountMicros() / 1000000f;
            float monthlyPrice = yearPrice / 12f;
            return currencyUnit + String.format(Locale.US, "%.2f", monthlyPrice);
        }

        /**
         * Returns the text before the first digit of the formatted price, such as "$" from
         * "$4.99". A price that starts with a digit gives an empty string, a price with no digits
         * gives the ISO currency code, and an empty price gives "US$".
         */
        private String getPriceUnit(SkuDetails skuDetails) {
            String priceStr = skuDetails.getPrice();
            int digitPosition = 0;
            if (TextUtils.isEmpty(priceStr)) return "US$";
            while (digitPosition < priceStr.length() && !Character.isDigit(priceStr.charAt(digitPosition))) {
                digitPosition++;
            }
            return digitPosition == priceStr.length() ? skuDetails.getPriceCurrencyCode() : priceStr.substring(0, digitPosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both observers are removed even if they were never registered, as happens for VIP users
        // or when no reactivation was needed.
        VpnActivateReceiver.unRegObserver(this, mActivateListener);
        VipOrderVerifiedReceiver.unRegisterObserver(this, mVipOrderVerifiedListener);
        mBillingAgent.removePurchaseUpdatedListener(this);
    }
}
