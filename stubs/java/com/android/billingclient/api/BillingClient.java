// Stand-in for Google Play billing (not served by the registries): it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once; product queries return the products a test gave (none by default), purchase
 * queries return the purchases a test gave (none by default), a purchase flow ends without a
 * purchase. Listeners are called later on the main thread, as the real client does.
 */
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int ERROR = 6;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<ProductDetails> storeProducts = new ArrayList<>();
    private static final List<Purchase> storePurchases = new ArrayList<>();

    /** A test's own call: the products that queries find from now on. */
    public static void setStoreProducts(List<ProductDetails> products) {
        storeProducts.clear();
        storeProducts.addAll(products);
    }

    /** A test's own call: the purchases that queries find from now on. */
    public static void setStorePurchases(List<Purchase> purchases) {
        storePurchases.clear();
        storePurchases.addAll(purchases);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored, so no real store connection is set up.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult result(int code) { return new BillingResult(code, ""); }

    public boolean isReady() { return ready; }

    /**
     * Setup always succeeds, and isReady turns true before the listener runs, unlike the real
     * client, where connecting can fail and readiness follows the setup callback.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() { ready = false; }

    /**
     * The feature name is ignored, so any feature counts as supported once ready, whereas the real
     * client can answer FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products)
            for (ProductDetails p : storeProducts)
                if (p.getProductId().equals(wanted.productId) && p.getProductType().equals(wanted.productType))
                    found.add(p);
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : storePurchases)
            if (p.getProductType().equals(params.productType))
                found.add(p);
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }

    /** The flow starts, and ends as if the user left it: nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    private Purchase owned(String token) {
        for (Purchase p : storePurchases)
            if (p.getPurchaseToken().equals(token))
                return p;
        return null;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase p = owned(params.purchaseToken);
        if (p != null)
            p.acknowledge();
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase p = owned(params.purchaseToken);
        storePurchases.remove(p);
        handler.post(() -> listener.onConsumeResponse(result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }
}
