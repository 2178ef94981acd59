// Stand-in for Google Play billing (not served by the registries): it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParams;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParams) { this.productDetailsParams = productDetailsParams; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParams;
        String accountId;
        String profileId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { productDetailsParams = list; return this; }

        public Builder setObfuscatedAccountId(String accountId) { this.accountId = accountId; return this; }

        public Builder setObfuscatedProfileId(String profileId) { this.profileId = profileId; return this; }

        /**
         * Unlike the Play Billing library, the built params keep neither the account id nor the
         * profile id set on this builder.
         */
        public BillingFlowParams build() { return new BillingFlowParams(productDetailsParams); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) { this.productDetails = productDetails; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }

            public Builder setOfferToken(String offerToken) { this.offerToken = offerToken; return this; }

            /**
             * The offer token is dropped here, unlike the library.
             */
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }
}
