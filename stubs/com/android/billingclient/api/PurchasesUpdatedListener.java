// Stand-in for Play Billing's PurchasesUpdatedListener (billing 2.x); Java, so callers may override with nullable or non-null types.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
