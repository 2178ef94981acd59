// Stand-in for Google Play billing (not served by the registries): it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/** A purchase exists only where a test's own call creates one and gives it to BillingClient. */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productType;
    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;
    private boolean acknowledged;

    public Purchase(String productType, List<String> products, String purchaseToken, int purchaseState) {
        this.productType = productType;
        this.products = products;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    String getProductType() { return productType; }

    void acknowledge() { acknowledged = true; }

    public AccountIdentifiers getAccountIdentifiers() { return null; }

    public List<String> getProducts() { return products; }

    /**
     * The order id and JSON are made from the token alone, not read from store data as in the
     * library.
     */
    public String getOrderId() { return "order-" + purchaseToken; }

    public String getOriginalJson() { return "{\"purchaseToken\":\"" + purchaseToken + "\"}"; }

    public String getPackageName() { return "com.jalnolix.mobiletogether"; }

    public int getPurchaseState() { return purchaseState; }

    /**
     * The time, signature, auto-renewal and quantity are fixed values for every purchase.
     */
    public long getPurchaseTime() { return 0; }

    public String getPurchaseToken() { return purchaseToken; }

    public String getSignature() { return ""; }

    public boolean isAcknowledged() { return acknowledged; }

    public boolean isAutoRenewing() { return false; }

    public int getQuantity() { return 1; }
}
