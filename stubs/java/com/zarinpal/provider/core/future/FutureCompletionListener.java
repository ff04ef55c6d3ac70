package com.zarinpal.provider.core.future;

/** Stand-in for ZarinPal's completion callback (see com.zarinpal.ZarinPalBillingClient). */
public interface FutureCompletionListener<T> {
    void onComplete(TaskResult<T> result);
}
