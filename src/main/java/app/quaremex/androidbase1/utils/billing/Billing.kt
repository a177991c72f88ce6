package app.quaremex.androidbase1.utils.billing

import android.app.Activity
import app.quaremex.androidbase1.QuaremexApp
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.json.JSONObject

@Deprecated(message = "Billing is Deprecated in favor of BillingManager")
class Billing(
    private val quaremexApp: QuaremexApp,
    private val skuToLoad: List<String>,
    private val skuToTimeMap: Map<String, Long>,
    private val packageName: String,
    private val onConnected: () -> Unit,
    private val onPurchase: (billingResult: BillingResult,
                             purchaseOrder: List<PurchaseOrder>?) -> Unit,
    private val onRestore: (purchaseOrder: List<PurchaseOrder>) -> Unit,
    private val onProductsLoaded: (products: List<SkuDetails>) -> Unit,
    private val onError: (exception: Exception) -> Unit
) :
        PurchasesUpdatedListener,
        BillingClientStateListener,
        PurchaseHistoryResponseListener,
        SkuDetailsResponseListener {

    // Main Billing client
    private val billingClient = BillingClient.newBuilder(quaremexApp.applicationContext)
        .enablePendingPurchases()
        .setListener(this).build()
    private var isConnected = false

    // Product details loaded from Google Play for the ids passed through skuParams
    private var skuDetailsList: List<SkuDetails> = emptyList()

    // SkuParams are required for initializing a query to the Billing services,
    // tells the products that will be loaded and filtered in those products with google play console
    private val skuParams = SkuDetailsParams.newBuilder()
        .setSkusList(skuToLoad)
        .setType(BillingClient.SkuType.SUBS)
        .build()

    // Wrapper class to get a bean like object for Purchase Order information
    data class PurchaseOrder(val skuId: String, val token: String)

    /**
     * transformPurchaseList filters purchases list provided by Purchase Manager based on the
     * filters applied in the class.
     *
     * This is used by both restore subscriptions, buy products to compute the list
     * of all relevant purchases.
     */
    private fun transformPurchaseList(purchases: List<Purchase>): List<PurchaseOrder> {
        return purchases.asSequence().filter {
            it.packageName == packageName
                    && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }.map { PurchaseOrder(it.sku, it.purchaseToken) }.toList()
    }

    /**
     * Implementation of Purchase Updates Listener, will be called
     * when a Google Play Purchase is completed.
     * It will call the callback onPurchase defined in class Constructor with
     * current purchases transaction status.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        val purchaseList = purchases?.let { transformPurchaseList(it) }
        onPurchase(billingResult, purchaseList)
    }

    /** Start connection to Google Play Package */
    fun startConnection() {
        billingClient.startConnection(this)
    }

    /** End connection to Google Play Package  */
    fun disconnect() {
        billingClient.endConnection()
    }

    /** Overriding the BillingClientStateListener registered service disconnected event */
    override fun onBillingServiceDisconnected() {
        isConnected = false
    }

    /**
     * Overriding the BillingClientStateListener registered service setup finish with a call
     * to restoreSubscriptions and mark the class as connected.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult?) {
        if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            isConnected = true
            restoreSubscriptions()
            loadProducts()
            // Notify caller that service is connected
            onConnected()
        }
    }

    /**
     * Implementation of PurchaseHistoryResponseListener function
     * Callback will be called for restoring subscription history
     */
    override fun onPurchaseHistoryResponse(
        billingResult: BillingResult,
        purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?
    ) {
        purchaseHistoryRecordList?.let {
            // check records with only recent purchase times
            // i.e. running at time pt such that current time - purchaseTime < skuToTimeMap[skuId]
            val records = purchaseHistoryRecordList.filter {
                it.purchaseTime + (skuToTimeMap[it.sku] ?: 0L) > System.currentTimeMillis()
            }.sortedByDescending { it.purchaseTime }
            if (records.size > 1) {
                val purchasesJson = records.map { it.originalJson }.joinToString(
                    prefix = "[",
                    postfix = "]",
                    separator = " , "
                )
                onError(IllegalStateException("Multiple subscription purchases found. Total unexpired subscription count ${records.size}"))
                val jsonData = JSONObject()
                jsonData.put("error", "multiple_recent_purchases_history")
                jsonData.put("purchasesJson", purchasesJson)
                quaremexApp.firebaseDatabaseHelper.log(jsonData)
            }
            if (records.isNotEmpty()) {
                onRestore(listOf(PurchaseOrder(records[0].sku, records[0].purchaseToken)))
            }
        }
    }

    /**
     * Public accessible function to be called from caller
     * to initiate purchase history restore call
     */
    fun restoreSubscriptionHistory() {
        if (!isConnected) {
            startConnection()
            onError(Exception("Billing client is not connected yet."))
            return
        }
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, this)
    }

    /**
     * Restore Subscriptions for customers to access Products
     * Call to onRestore with list of All valid restored purchases
     * As Per the filter applied in a private function transformPurchaseList
     */
    private fun restoreSubscriptions() {
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        val purchases = result.purchasesList?.let { transformPurchaseList(it) }
        if (purchases != null && purchases.isNotEmpty()) {
            onRestore(purchases)
        }
    }

    /**
     * Invoke query to Google Play Package for loading all the products
     * associated with the ids in skuParams
     */
    private fun loadProducts() {
        billingClient.querySkuDetailsAsync(skuParams, this)
    }

    /**
     * Implementation of SkuDetailsResponseListener: stores the loaded product details
     * and passes them to onProductsLoaded.
     */
    override fun onSkuDetailsResponse(
        billingResult: BillingResult?,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                this.skuDetailsList = skuDetailsList
                onProductsLoaded(skuDetailsList)
            }
        }
    }

    /** Public accessible function for launching billing flow for buying a particular sku */
    fun launchBillingFlow(activity: Activity, skuId: String) {
        if (!isConnected) {
            startConnection()
            onError(Exception("Billing client is not connected yet."))
            return
        }
        if (skuToLoad.contains(skuId)) {
            val skuDetails = skuDetailsList.firstOrNull { it.sku == skuId }
            if (skuDetails != null) {
                val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                billingClient.launchBillingFlow(activity, params)
            } else {
                loadProducts()
                onError(Exception("Trying to buy a product which is not loaded yet."))
            }
        } else {
            onError(IllegalArgumentException("Trying to buy an unknown product with sku id $skuId"))
        }
    }
}
