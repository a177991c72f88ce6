// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing 2.x, Google's repository only).
// A store that answers unpaid: it connects, owns no purchases, knows no products, and every purchase flow ends
// as cancelled by the user. Only a test's own call to setTestPurchase puts a product and a purchase in it.
// Listeners are answered on the main thread after the call returns, as Play Billing answers them.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    annotation class SkuType {
        companion object {
            const val INAPP = "inapp"
            const val SUBS = "subs"
        }
    }

    annotation class BillingResponseCode {
        companion object {
            const val SERVICE_TIMEOUT = -3
            const val FEATURE_NOT_SUPPORTED = -2
            const val SERVICE_DISCONNECTED = -1
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
            const val ITEM_NOT_OWNED = 8
        }
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        answer { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResponseCode.OK, owned(skuType))

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val records = owned(skuType).map { PurchaseHistoryRecord(it.originalJson, it.signature) }
        answer { listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), records.toMutableList()) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = synchronized(lock) {
            listOfNotNull(testSkuDetails?.takeIf { params.skuType == testSkuType && it.sku in params.skusList })
        }
        answer { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList()) }
    }

    /** The flow "opens" (OK) and ends at once: with the test purchase for its product, else cancelled by the user. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val bought = synchronized(lock) { testPurchase?.takeIf { it.sku == params.skuDetails?.sku } }
        answer {
            if (bought != null) {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(bought))
            } else {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /** Consuming the test purchase removes it from the store. */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = synchronized(lock) {
            if (owns(params.purchaseToken)) BillingResponseCode.OK.also { testPurchase = null } else BillingResponseCode.ITEM_NOT_OWNED
        }
        answer { listener.onConsumeResponse(BillingResult(code), params.purchaseToken) }
    }

    /** Used by the billing-ktx stand-in's acknowledgePurchase: the owned test purchase reads as acknowledged from then on. */
    internal fun acknowledge(params: AcknowledgePurchaseParams) = synchronized(lock) {
        val owned = owns(params.purchaseToken)
        if (owned) testPurchase = testPurchase?.let { Purchase(JSONObject(it.originalJson).put("acknowledged", true).toString(), it.signature) }
        BillingResult(if (owned) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)
    }

    private fun answer(callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post(callback)
    }

    private fun owns(purchaseToken: String?) = testPurchase?.purchaseToken == purchaseToken && purchaseToken != null

    private fun owned(skuType: String): List<Purchase> =
        synchronized(lock) { listOfNotNull(testPurchase?.takeIf { skuType == testSkuType }) }

    companion object {
        private val lock = Any()
        private var testSkuType: String? = null
        private var testSkuDetails: SkuDetails? = null
        private var testPurchase: Purchase? = null

        fun newBuilder(context: Context) = Builder()

        /**
         * Test hook, the only way a purchase comes into being: the store then knows [skuDetails] and owns
         * [purchase] (both of [skuType]), and a billing flow for that product answers OK with it. Nulls clear it.
         */
        @JvmStatic
        fun setTestPurchase(skuType: String?, skuDetails: SkuDetails?, purchase: Purchase?) = synchronized(lock) {
            testSkuType = skuType
            testSkuDetails = skuDetails
            testPurchase = purchase
        }
    }
}

class BillingResult internal constructor(val responseCode: Int)
