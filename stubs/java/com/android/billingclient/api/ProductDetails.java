// Stand-in for Google Play billing (not served by the registries): it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/** A product the store offers; the stand-in's store holds only what a test gives it. */
public final class ProductDetails {
    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;
        public static final int FINITE_RECURRING = 2;
        public static final int NON_RECURRING = 3;
    }

    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    public ProductDetails(String productId, String productType, String title, String description, OneTimePurchaseOfferDetails oneTimeOffer) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimeOffer = oneTimeOffer;
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    public String getTitle() { return title; }

    /**
     * This gives the title, whereas the library gives a name that lacks the app name its title
     * carries.
     */
    public String getName() { return title; }

    public String getDescription() { return description; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimeOffer; }

    /** Subscriptions are not sold by the stand-in. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return null; }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        public OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        /**
         * Unlike the library's localized price text from the store, this gives two decimals and
         * the currency code, so 990000 micros in USD give "0.99 USD".
         */
        public String getFormattedPrice() { return String.format(java.util.Locale.ROOT, "%.2f %s", priceAmountMicros / 1e6, priceCurrencyCode); }

        public long getPriceAmountMicros() { return priceAmountMicros; }

        public String getPriceCurrencyCode() { return priceCurrencyCode; }
    }

    public static final class SubscriptionOfferDetails {
        private SubscriptionOfferDetails() {}

        public String getBasePlanId() { return null; }

        public String getOfferId() { return null; }

        public String getOfferToken() { return null; }

        public List<String> getOfferTags() { return null; }

        public PricingPhases getPricingPhases() { return null; }
    }

    public static final class PricingPhases {
        private PricingPhases() {}

        public List<PricingPhase> getPricingPhaseList() { return null; }
    }

    public static final class PricingPhase {
        private PricingPhase() {}

        public int getBillingCycleCount() { return 0; }

        public String getBillingPeriod() { return null; }

        public String getFormattedPrice() { return null; }

        public long getPriceAmountMicros() { return 0; }

        public String getPriceCurrencyCode() { return null; }

        public int getRecurrenceMode() { return 0; }
    }
}
