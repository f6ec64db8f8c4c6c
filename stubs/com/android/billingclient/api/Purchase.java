/*
 * Stand-in for Play Billing's Purchase (the billing service is not rebuilt here):
 * one purchase of one product, owned until it is consumed.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Purchase {
    private final String productId;
    private final String purchaseToken;
    private final String orderId;
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(String productId, String purchaseToken, String orderId) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Always PURCHASED here; the real class can also report pending purchases.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Package-private here, while the real getOriginalJson() is public.
     */
    String getOriginalJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("orderId", orderId);
        json.put("productId", productId);
        json.put("purchaseTime", purchaseTime);
        json.put("purchaseState", getPurchaseState());
        json.put("purchaseToken", purchaseToken);
        json.put("acknowledged", acknowledged);
        return new JSONObject(json).toString();
    }

    @Override
    public String toString() {
        return getOriginalJson();
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
