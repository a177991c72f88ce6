// Stand-in for Play Billing's BillingClientStateListener (billing 2.x); Java, so callers may override with nullable or non-null types.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
