/*
 * Stand-in for Play Billing's PurchaseHistoryRecord (the billing service is not rebuilt here):
 * a purchase as it was made, kept after it is consumed.
 */
package com.android.billingclient.api;

import java.util.List;

public class PurchaseHistoryRecord {
    private final List<String> products;
    private final String purchaseToken;
    private final String originalJson;

    PurchaseHistoryRecord(Purchase purchase) {
        products = purchase.getProducts();
        purchaseToken = purchase.getPurchaseToken();
        originalJson = purchase.getOriginalJson();
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
