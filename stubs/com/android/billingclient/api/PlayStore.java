/*
 * Stand-in for the Play Store on the device (the billing service is not rebuilt here):
 * the products on sale, the purchases owned and every purchase made, in memory.
 * The host puts products on sale; the buyer never pays unless a test says so.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    static final Map<String, ProductDetails> catalogue = new HashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    private static boolean buyerPaysNext;

    private PlayStore() {
    }

    /** Puts a product on sale. */
    public static void sell(String productId, String title, String formattedPrice, String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, title, formattedPrice, priceCurrencyCode));
    }

    /** Makes the buyer pay for the next purchase. Only a test calls this. */
    public static void buyerPaysNextPurchase() {
        buyerPaysNext = true;
    }

    /** The owned purchase of this product, or null. */
    static Purchase ownedProduct(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /** The owned purchase with this token, or null. */
    static Purchase ownedToken(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /** The new purchase of this product when the buyer pays, else null. */
    static Purchase buy(String productId) {
        // Unlike the real store, which shows a payment screen, a purchase here fails at once
        // unless buyerPaysNextPurchase() was called, and that call covers one purchase only.
        if (!buyerPaysNext) {
            return null;
        }
        buyerPaysNext = false;
        // The order id counts purchases ever made, so the first is GPA.0001 and the second
        // GPA.0002, unlike the longer ids Play issues.
        Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(),
                String.format("GPA.%04d", history.size() + 1));
        owned.add(purchase);
        history.add(new PurchaseHistoryRecord(purchase));
        return purchase;
    }
}
