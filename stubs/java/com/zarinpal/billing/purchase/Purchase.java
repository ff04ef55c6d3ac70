package com.zarinpal.billing.purchase;

/**
 * Stand-in for the ZarinPal payment request (see com.zarinpal.ZarinPalBillingClient), which takes no money.
 */
public class Purchase {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder asPaymentRequest(String merchantId, long amount, String callbackUrl, String description) {
            return this;
        }

        public Purchase build() {
            return new Purchase();
        }
    }
}
