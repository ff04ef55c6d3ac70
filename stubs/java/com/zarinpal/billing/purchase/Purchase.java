package com.zarinpal.billing.purchase;

/**
 * Stand-in for the ZarinPal payment request (see ZarinPalBillingClient): what is asked for, nothing more.
 */
public class Purchase {
    public final String merchantId, callbackUrl, description;
    public final long amount;

    private Purchase(String merchantId, long amount, String callbackUrl, String description) {
        this.merchantId = merchantId;
        this.amount = amount;
        this.callbackUrl = callbackUrl;
        this.description = description;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String merchantId, callbackUrl, description;
        private long amount;

        public Builder asPaymentRequest(String merchantId, long amount, String callbackUrl, String description) {
            this.merchantId = merchantId;
            this.amount = amount;
            this.callbackUrl = callbackUrl;
            this.description = description;
            return this;
        }

        public Purchase build() {
            return new Purchase(merchantId, amount, callbackUrl, description);
        }
    }
}
