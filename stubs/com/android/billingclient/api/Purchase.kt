// Stand-in for Play Billing's Purchase, PurchaseHistoryRecord and SkuDetails (com.android.billingclient:billing
// 2.x): they read the JSON Play sends (productId, purchaseToken, purchaseTime, purchaseState, orderId,
// packageName, developerPayload, acknowledged; type, price, price_amount_micros, price_currency_code,
// subscriptionPeriod, freeTrialPeriod). The stand-in store makes none; only a test builds them.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(internal val originalJson: String, internal val signature: String) {
    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")
    val purchaseToken: String get() = json.optString("token", json.optString("purchaseToken"))
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val orderId: String get() = json.optString("orderId")
    val packageName: String get() = json.optString("packageName")
    val developerPayload: String get() = json.optString("developerPayload")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", true)

    /** JSON purchaseState 4 is pending, anything else purchased (as Play Billing 2 reads it). */
    val purchaseState: Int
        get() = if (json.optInt("purchaseState", 0) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED

    annotation class PurchaseState {
        companion object {
            const val PURCHASED = 1
            const val PENDING = 2
        }
    }

    class PurchasesResult internal constructor(val responseCode: Int, val purchasesList: List<Purchase>)
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseToken: String get() = json.optString("token", json.optString("purchaseToken"))
}

class SkuDetails(jsonSkuDetails: String) {
    private val json = JSONObject(jsonSkuDetails)

    val sku: String get() = json.optString("productId")
    val price: String get() = json.optString("price")
    val priceAmountMicros: Long get() = json.optLong("price_amount_micros")
    val priceCurrencyCode: String get() = json.optString("price_currency_code")
    val subscriptionPeriod: String get() = json.optString("subscriptionPeriod")
    val freeTrialPeriod: String get() = json.optString("freeTrialPeriod")
}
