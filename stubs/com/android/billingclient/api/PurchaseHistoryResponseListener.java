/*
 * Stand-in for Play Billing's PurchaseHistoryResponseListener (the billing service is not rebuilt here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
