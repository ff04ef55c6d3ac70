package com.zarinpal;

import android.content.Context;

import com.zarinpal.billing.purchase.Purchase;
import com.zarinpal.client.BillingClientStateListener;
import com.zarinpal.client.ClientState;
import com.zarinpal.provider.core.future.FutureCompletionListener;
import com.zarinpal.provider.core.future.TaskResult;
import com.zarinpal.provider.model.response.Receipt;

/**
 * Stand-in for the ZarinPal billing client, which no registry serves. It opens no gateway and takes
 * no money: every billing flow answers unpaid. A payment reaches the app only through its deep links.
 */
public class ZarinPalBillingClient {
    private final BillingClientStateListener listener;

    private ZarinPalBillingClient(BillingClientStateListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void launchBillingFlow(Purchase purchase, FutureCompletionListener<Receipt> completion) {
        if (listener != null) listener.onClientSetupFinished(ClientState.DISCONNECTED);
        completion.onComplete(new TaskResult<Receipt>());
    }

    public static class Builder {
        private BillingClientStateListener listener;

        public Builder setListener(BillingClientStateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setNightMode(int mode) {
            return this;
        }

        public Builder enableShowInvoice() {
            return this;
        }

        public ZarinPalBillingClient build() {
            return new ZarinPalBillingClient(listener);
        }
    }
}
