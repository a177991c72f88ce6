// Stand-in for Play Billing's SkuDetailsResponseListener (billing 2.x); Java, so callers may override with nullable or non-null types.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
