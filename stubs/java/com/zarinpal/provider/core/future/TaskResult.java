package com.zarinpal.provider.core.future;

/** Stand-in for ZarinPal's task result (see com.zarinpal.ZarinPalBillingClient): a receipt, or none when unpaid. */
public class TaskResult<T> {
    private final T success;

    public TaskResult(T success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success != null;
    }
}
