package com.zarinpal.client;

/** Stand-in for ZarinPal's client states (see com.zarinpal.ZarinPalBillingClient). */
public enum ClientState {
    CONNECTED, DISCONNECTED
}
