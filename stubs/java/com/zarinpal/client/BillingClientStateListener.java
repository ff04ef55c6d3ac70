package com.zarinpal.client;

/** Stand-in for ZarinPal's client listener (see com.zarinpal.ZarinPalBillingClient). */
public interface BillingClientStateListener {
    void onClientSetupFinished(ClientState clientState);

    void onClientServiceDisconnected();
}
