/*
 * Callback interface that receives a list of purchases in one call.
 */
package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdatedListener {
    void purchaseUpdated(List<Purchase> purchases);
}
