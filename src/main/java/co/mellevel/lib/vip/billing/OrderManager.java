/*
 * Keeps three persistent string sets in the shared billing preferences file: verified order ids,
 * SKUs waiting for verification, and order keys waiting to be consumed. Each method reads its set
 * with an empty default, so a missing key behaves like an empty set. Add and remove copy the set
 * into a new HashSet, change the copy, and write it with apply only when the change took effect.
 * Adding a value already present, or removing one that is absent, therefore writes nothing.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class OrderManager {
    /**
     * BonusThread also stores its pending bonus records in this file, so key names used there must
     * not collide with the ones here.
     */
    public static final String PREF_FILE_BILLING = "billing.prefs";
    private static final String PREF_VIP_FINISHED_ORDER = "finished_order";
    private static final String PREF_VIP_PENDING_SKU = "pending_sku";

    private static final String PREF_ORDER_PENDING_CONSUMED = "order_pending_consumed";
    private static final String PREF_IS_BILLING_AVAILABLE = "is_billing_available";

    private static final String KEY_PREMIUM_PLAN_FEEDBACK = "premium_plan_default_feedback";

    private static final String REMOTE_KEY_PREMIUM_PLAN_FEEDBACK_CONFIG = "premium_plan_feedback_config";

    public static void addVerifiedOrder(Context context, String orderId) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> finishedOrders = sp.getStringSet(PREF_VIP_FINISHED_ORDER, new HashSet<>());
        // The stored set is copied because the one getStringSet returns must not be modified in
        // place.
        Set<String> newSet = new HashSet<>(finishedOrders);
        if (newSet.add(orderId)) {
            // apply writes to disk asynchronously, but a read through the same preferences right
            // after already sees the new set.
            sp.edit().putStringSet(PREF_VIP_FINISHED_ORDER, newSet).apply();
        }
    }

    public static void removeVerifiedOrder(Context context, String orderId) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> finishedOrders = sp.getStringSet(PREF_VIP_FINISHED_ORDER, new HashSet<>());
        Set<String> newSet = new HashSet<>(finishedOrders);
        if (newSet.remove(orderId)) {
            sp.edit().putStringSet(PREF_VIP_FINISHED_ORDER, newSet).apply();
        }
    }

    public static boolean isVerifiedOrder(Context context, String orderId) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        // Only reads, so the returned set is queried directly without copying.
        return sp.getStringSet(PREF_VIP_FINISHED_ORDER, new HashSet<>()).contains(orderId);
    }

    public static void addPendingVerifyOrder(Context context, String sku) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> pendingOrders = sp.getStringSet(PREF_VIP_PENDING_SKU, new HashSet<>());

        Set<String> newSet = new HashSet<>(pendingOrders);
        if (newSet.add(sku)) {
            sp.edit().putStringSet(PREF_VIP_PENDING_SKU, newSet).apply();
        }
    }

    public static void removePendingVerifyOrder(Context context, String sku) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> pendingOrders = sp.getStringSet(PREF_VIP_PENDING_SKU, new HashSet<>());

        Set<String> newSet = new HashSet<>(pendingOrders);
        if (newSet.remove(sku)) {
            sp.edit().putStringSet(PREF_VIP_PENDING_SKU, newSet).apply();
        }
    }

    public static boolean isPendingVerifyOrder(Context context, String sku) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> pendingOrders = sp.getStringSet(PREF_VIP_PENDING_SKU, new HashSet<>());
        return pendingOrders.contains(sku);
    }

    /**
     * True when any SKU is waiting, whichever it is.
     */
    public static boolean hasPendingVerifyOrders(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> pendingOrders = sp.getStringSet(PREF_VIP_PENDING_SKU, new HashSet<>());
        return !pendingOrders.isEmpty();
    }

    /**
     * Takes no key and reports whether any order at all waits for consumption.
     */
    public static boolean isOrderPendingConsumed(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> pendingConsumed = sp.getStringSet(PREF_ORDER_PENDING_CONSUMED, new HashSet<>());
        return !pendingConsumed.isEmpty();
    }

    public static void addOrderPendingConsumed(Context context, String orderKey) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> pendingConsumed = sp.getStringSet(PREF_ORDER_PENDING_CONSUMED, new HashSet<>());
        Set<String> newSet = new HashSet<>(pendingConsumed);
        if (newSet.add(orderKey)) {
            sp.edit().putStringSet(PREF_ORDER_PENDING_CONSUMED, newSet).apply();
        }
    }

    /**
     * The key must match the string passed to addOrderPendingConsumed exactly, or nothing is
     * removed.
     */
    public static void removeOrderPendingConsumed(Context context, String orderKey) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE_BILLING, Context.MODE_PRIVATE);
        Set<String> pendingConsumed = sp.getStringSet(PREF_ORDER_PENDING_CONSUMED, new HashSet<>());
        Set<String> newSet = new HashSet<>(pendingConsumed);
        if (newSet.remove(orderKey)) {
            sp.edit().putStringSet(PREF_ORDER_PENDING_CONSUMED, newSet).apply();
        }
    }

}
