// Stand-in for Play Billing's PurchaseHistoryResponseListener (billing 2.x); Java, so callers may override with nullable or non-null types.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
