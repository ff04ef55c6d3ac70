package com.zarinpal.provider.core.future;

/** Stand-in for ZarinPal's task result (see com.zarinpal.ZarinPalBillingClient): it carries no receipt, unpaid. */
public class TaskResult<T> {
}
