// Stand-in for Google Play billing (not served by the registries): it answers unpaid.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private int responseCode;

        public Builder setResponseCode(int responseCode) { this.responseCode = responseCode; return this; }

        /**
         * The debug message is always empty; unlike the library's builder, this one has no
         * setDebugMessage.
         */
        public BillingResult build() { return new BillingResult(responseCode, ""); }
    }
}
