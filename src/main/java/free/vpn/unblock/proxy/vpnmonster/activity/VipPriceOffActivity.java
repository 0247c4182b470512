/*
 * Shows a discounted subscription offer with a monthly and a yearly tile, each pairing a
 * struck-through doubled price with the current price per month. On create it registers a
 * purchase-success receiver and loads prices from the "billing.prefs" cache. If either cached
 * price string is missing, it asks the billing agent for both SKUs and shows fixed defaults until
 * SkuDetailsCallback fills the fields, writes the cache and calls refreshPrices. Tapping a tile
 * starts the purchase flow. The close button and the back key both go through a confirm dialog,
 * and the dialogShowing flag decides whether back really leaves.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.billing.PurchaseUpdatedListener;
import co.mellevel.lib.vip.utils.VipConstant;
import co.mellevel.lib.vip.utils.VipUtil;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;
import free.vpn.unblock.proxy.vpnmonster.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VipPriceOffActivity extends BaseActivity implements View.OnClickListener, PurchaseUpdatedListener {
    private TextView tvMonthlyPrice;
    private TextView tvYearlyPrice;
    /**
     * True from when the quit dialog is shown until it is dismissed; onBackPressed reads it to
     * choose between showing the dialog and leaving.
     */
    private boolean dialogShowing = false;
    private String monthlyPrice;
    private String yearlyPrice;
    private VipSuccessReceiver receiver;
    private String currencyUnit;
    private String subscriptionPeriod;
    /**
     * Monthly price as a number in currency units (micros divided by 1,000,000), used only to
     * compute the doubled struck-through figure.
     */
    private float monthlyPriceAmount;
    /**
     * Stores the yearly price divided by 12, so both tiles compare per-month amounts.
     */
    private float yearlyPriceAmount;
    private BillingAgent billingAgent;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_vip_price_off;
    }

    @Override
    public void initViews() {
        tvMonthlyPrice = (TextView) findViewById(R.id.tv_monthly_price);

        tvYearlyPrice = (TextView) findViewById(R.id.tv_yearly_price);

        findViewById(R.id.layout_monthly_item).setOnClickListener(this);
        findViewById(R.id.layout_yearly_item).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (receiver == null) {
            receiver = new VipSuccessReceiver();
        }
        // The receiver listens for the app-specific buy-successful action on the local broadcast
        // bus; onDestroy unregisters this same instance.
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(receiver, new IntentFilter(VipUtil.getVipAction(activityContext, VipConstant.BROADCAST_PLAY_BUY_SUCCESSFUL)));
        AppUtils.logEvent(activityContext, "vip_off_show");
        // The billing agent must be set before loadPrices, because a cache miss queries through
        // it.
        billingAgent = BillingAgent.getInstance(this);
        loadPrices();
    }

    private void loadPrices() {
        monthlyPrice = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getString("sub_monthly_save", null);
        yearlyPrice = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getString("sub_yearly_save", null);
        currencyUnit = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getString("key_currency_unit", "US$");
        monthlyPriceAmount = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getFloat("key_price_monthly", 0);
        yearlyPriceAmount = getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getFloat("key_price_yearly", 0);

        // The cache counts only when both price strings exist; if either is missing, both SKUs are
        // queried again.
        if (TextUtils.isEmpty(monthlyPrice) || TextUtils.isEmpty(yearlyPrice)) {
            //查询地区价格，refreshPrices()
            List<String> list = new ArrayList<>();
            list.add("sub_monthly_save");
            list.add("sub_yearly_save");
            billingAgent.querySkuDetailsAsync("subs", list, new SkuDetailsCallback(this));
            // Until the query answers, fixed defaults are shown. The struck-through part uses the
            // doubled amount with the cached or default currency unit, e.g. 1.49 becomes 2.98.
            tvMonthlyPrice.setText(buildStrikethroughPrice(5.99f, "US$5.99"));
            tvYearlyPrice.setText(buildStrikethroughPrice(1.49f, "US$1.49"));
        } else {
            refreshPrices();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two purchase tiles need a network connection; the close button still works
        // offline.
        if (v.getId() == R.id.layout_yearly_item || v.getId() == R.id.layout_monthly_item) {
            if (!AppUtils.isNetworkConnected(activityContext)) {
                ToastUtil.showLongToast(activityContext, R.string.no_net);
                return;
            }
        }

        // Close returns early, so only tile taps reach the click event below.
        if (v.getId() == R.id.iv_close) {
            showQuitDialog();
            return;
        } else if (v.getId() == R.id.layout_monthly_item) {
            billingAgent.initiatePurchaseFlow("sub_monthly_save", "subs");
            // Records the chosen period so the click event and, later, VipSuccessReceiver can tag
            // their events with it.
            subscriptionPeriod = "1month";
        } else if (v.getId() == R.id.layout_yearly_item) {
            billingAgent.initiatePurchaseFlow("sub_yearly_save", "subs");
            subscriptionPeriod = "12months";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("type_c", subscriptionPeriod);
        AppUtils.logEventWithParams(activityContext, "vip_off_click", params);

    }

    private void showQuitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activityContext).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.vip_off_quit_sure_title));
        dialog.setMessage(getString(R.string.vip_off_quit_sure_msg));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.logEvent(activityContext, "vip_off_quit_cancel");
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.text_quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.logEvent(activityContext, "vip_off_quit");
                // dialogShowing is still true inside this handler, so onBackPressed takes the
                // super branch and leaves instead of reopening the dialog.
                VipPriceOffActivity.this.onBackPressed();
            }
        });
        dialog.show();
        // The dismiss listener is set after show(). It still runs on every later dismissal, by
        // either button or by back, and clears the flag.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        dialogShowing = true;
    }

    @Override
    public void onBackPressed() {
        // The first back press only asks for confirmation; a back press while the dialog is up (or
        // the quit button) does the real back navigation.
        if (!dialogShowing) {
            showQuitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void purchaseUpdated(List<Purchase> purchases) {

    }

    /**
     * Logs a success event tagged with the period from the last tile tap, which onClick sets
     * before the purchase can finish.
     */
    class VipSuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String, String> params = new HashMap<>();
            params.put("type_c", subscriptionPeriod);
            AppUtils.logEventWithParams(context, "vip_off_succ", params);
        }
    }

    private class SkuDetailsCallback implements SkuDetailsResponseListener {
        /**
         * The activity is held weakly so an answer that arrives late does not keep a finished
         * screen alive; appContext is kept to write the cache either way.
         */
        private WeakReference<VipPriceOffActivity> activityRef;
        private Context appContext;

        SkuDetailsCallback(VipPriceOffActivity activity) {
            appContext = activity.getApplicationContext();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails) {
            // 0 is the billing OK response
            if (responseCode != 0) {
                return;
            }

            final VipPriceOffActivity activity = activityRef.get();
            // The screen is gone, so only the cache is updated for the next launch; no fields or
            // views are touched.
            if (activity == null) {
                for (SkuDetails details : skuDetails) {
                    if (TextUtils.equals(details.getSku(), "sub_monthly_save")) {
                        appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                                .edit()
                                .putString("sub_monthly_save", details.getPrice())
                                .putFloat("key_price_monthly", details.getPriceAmountMicros() / 1000000f)
                                .putString("key_currency_unit", VipPriceOffActivity.this.extractCurrencySymbol(details))
                                .apply();
                    } else if (TextUtils.equals(details.getSku(), "sub_yearly_save")) {
                        String price = VipPriceOffActivity.this.buildYearlyPriceText(details);
                        // The yearly entry is cached only when a per-month text could be built,
                        // that is, when the store price string is not empty.
                        if (!TextUtils.isEmpty(price)) {
                            appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                                    .edit()
                                    .putFloat("key_price_yearly", details.getPriceAmountMicros() / 1000000f / 12f)
                                    .putString("sub_yearly_save", price)
                                    .apply();
                        }
                    }
                }
            } else {
                for (SkuDetails details : skuDetails) {
                    if (TextUtils.equals(details.getSku(), "sub_monthly_save")) {
                        activity.monthlyPrice = details.getPrice();
                        activity.currencyUnit = activity.extractCurrencySymbol(details);
                        activity.monthlyPriceAmount = details.getPriceAmountMicros() / 1000000f;
                        appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                                .edit()
                                .putString("sub_monthly_save", details.getPrice())
                                .putString("key_currency_unit", activity.currencyUnit)
                                .putFloat("key_price_monthly", activity.monthlyPriceAmount)
                                .apply();
                    } else if (TextUtils.equals(details.getSku(), "sub_yearly_save")) {
                        String price = activity.buildYearlyPriceText(details);
                        // The per-month amount is set even when no text is built; in that case
                        // yearlyPrice keeps its old value and refreshPrices skips that tile if it
                        // is empty.
                        activity.yearlyPriceAmount = details.getPriceAmountMicros() / 1000000f / 12f;
                        if (!TextUtils.isEmpty(price)) {
                            appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("sub_yearly_save", price)
                                    .putFloat("key_price_yearly", activity.yearlyPriceAmount)
                                    .apply();
                            activity.yearlyPrice = price;
                        }
                    }
                }

                // Runs once after both SKUs are handled, so each tile that has a price string is
                // redrawn together.
                activity.refreshPrices();
            }
        }
    }

    /**
     * Turns the yearly store price into a per-month text. For 17,880,000 micros and the symbol
     * "US$": 17.88 / 12 = 1.49, giving "US$1.49". Returns null when the store gives no price
     * string.
     */
    private String buildYearlyPriceText(SkuDetails details) {
        if (!TextUtils.isEmpty(details.getPrice())) {
            final String currencyCode = extractCurrencySymbol(details);
            float priceAmountMicros = details.getPriceAmountMicros() / 1000000f;
            priceAmountMicros = priceAmountMicros / 12f;
            // The "#.00" pattern always shows two decimals but no leading zero, so 0.5 becomes
            // ".50".
            return currencyCode + new DecimalFormat("#.00").format(priceAmountMicros);
        }

        return null;
    }

    /**
     * Takes the characters before the first digit of the formatted price as the symbol, e.g.
     * "US$4.99" gives "US$". If no digit appears, the ISO currency code is used; if the price is
     * empty, "US$" is used.
     */
    private String extractCurrencySymbol(SkuDetails details) {
        String price = details.getPrice();
        if (!TextUtils.isEmpty(price)) {
            int i = 0;
            while (i < price.length() && !Character.isDigit(price.charAt(i))) {
                i++;
            }

            if (i == price.length()) {
                return details.getPriceCurrencyCode();
            } else {
                return price.substring(0, i);
            }

        }

        return "US$";
    }

    /**
     * Each tile is redrawn only when its price string is present, so a missing value leaves that
     * tile's current text in place.
     */
    private void refreshPrices() {
        if (!TextUtils.isEmpty(monthlyPrice)) {
            tvMonthlyPrice.setText(buildStrikethroughPrice(monthlyPriceAmount, monthlyPrice));
        }

        if (!TextUtils.isEmpty(yearlyPrice)) {
            tvYearlyPrice.setText(buildStrikethroughPrice(yearlyPriceAmount, yearlyPrice));
        }

    }

    /**
     * Builds " suffix(unit + 2×amount) " in black at 0.8 size with a strike-through, followed by
     * the suffix text filled with the actual price string. For 1.49 and "US$1.49", the struck part
     * shows US$2.98.
     */
    private SpannableStringBuilder buildStrikethroughPrice(float priceAmount, String price) {
        // The padding spaces are inside the span range, so the strike line also runs across them
        // and separates the old price from the new one.
        String priceNor = " " + getString(R.string.text_monthly_price_suffix, currencyUnit + new DecimalFormat("#.00").format(priceAmount * 2)) + " ";
        int priceNorLen = priceNor.length();
        SpannableString strPrice = new SpannableString(priceNor);
        strPrice.setSpan(new RelativeSizeSpan(0.8f), 0, priceNorLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        strPrice.setSpan(new ForegroundColorSpan(Color.BLACK), 0, priceNorLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        strPrice.setSpan(new StrikethroughSpan(), 0, priceNorLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder result = new SpannableStringBuilder();
        result.append(strPrice).append(getString(R.string.text_monthly_price_suffix, price));
        return result;
    }
}
