// Stand-in for Play Billing's billing-ktx coroutine extensions (com.android.billingclient:billing-ktx 2.x).
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult = suspendCoroutine { c ->
    querySkuDetailsAsync(params) { billingResult, skuDetailsList -> c.resume(SkuDetailsResult(billingResult, skuDetailsList)) }
}

/**
 * Returns at once without suspending, while billing-ktx suspends until the store's acknowledge
 * callback answers.
 */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = acknowledge(params)
