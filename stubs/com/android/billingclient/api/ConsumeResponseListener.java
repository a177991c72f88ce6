// Stand-in for Play Billing's ConsumeResponseListener (billing 2.x); Java, so callers may override with nullable or non-null types.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
