/*
 * Stand-in for Play Billing's BillingClient (the billing service is not rebuilt here):
 * it answers from the in-memory PlayStore, each listener on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here, while the real client connects to Google Play through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, unlike Play
        // Billing, where setup can fail or the connection can drop.
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "Connected"));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = connection();
        List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (PlayStore.catalogue.containsKey(product.productId)) {
                    found.add(PlayStore.catalogue.get(product.productId));
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result, found));
    }

    /**
     * No purchase screen is shown here: the outcome comes from PlayStore and reaches the purchases
     * listener on the main looper.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return connection();
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        BillingResult result;
        List<Purchase> purchases = null;
        if (PlayStore.ownedProduct(productId) != null) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        } else {
            Purchase purchase = PlayStore.buy(productId);
            if (purchase == null) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "The buyer did not pay");
            } else {
                result = new BillingResult(BillingResponseCode.OK, "Paid");
                purchases = new ArrayList<>();
                purchases.add(purchase);
            }
        }
        List<Purchase> updated = purchases;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, updated));
        return new BillingResult(BillingResponseCode.OK, "Billing flow launched");
    }

    /**
     * The product type in params is ignored here.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = ready ? new ArrayList<>(PlayStore.owned) : new ArrayList<>();
        BillingResult result = connection();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params,
                                          PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = ready ? new ArrayList<>(PlayStore.history) : null;
        BillingResult result = connection();
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result, records));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = PlayStore.ownedToken(params.purchaseToken);
        BillingResult result = ownership(purchase);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            PlayStore.owned.remove(purchase);
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = PlayStore.ownedToken(params.purchaseToken);
        BillingResult result = ownership(purchase);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            purchase.acknowledged = true;
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** OK for an owned purchase while the client is ready, else why not. */
    private BillingResult ownership(Purchase purchase) {
        if (ready && purchase == null) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        }
        return connection();
    }

    /** OK while the client is ready, else SERVICE_DISCONNECTED. */
    private BillingResult connection() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A no-op in this stub.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
}
