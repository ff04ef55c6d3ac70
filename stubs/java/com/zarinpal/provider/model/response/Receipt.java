package com.zarinpal.provider.model.response;

/** Stand-in for ZarinPal's payment receipt (see com.zarinpal.ZarinPalBillingClient); the stand-in never issues one. */
public class Receipt {
}
