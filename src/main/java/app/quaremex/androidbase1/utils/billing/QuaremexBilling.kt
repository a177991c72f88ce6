package app.quaremex.androidbase1.utils.billing

import app.quaremex.androidbase1.QuaremexApp

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Billing service manager
 *
 * Wrapper class for managing user subscriptions
 * and in-app products.
 */
class QuaremexBilling(
    val quaremexApp: QuaremexApp
){

    val billingManager = BillingManager(quaremexApp.applicationContext)

    init {
        // Connecting starts on construction, and a failure is only logged.
        connect()
    }

    /**
     * Connects the billing manager to the billing client.
     */
    private fun connect() {
        billingManager.launch {
            try {
                billingManager.connect()
            } catch (exception: Exception){
                Timber.w(exception)
            }
        }
    }

    /**
     * Restore the user subscriptions
     */
    fun restore(){
        if(!quaremexApp.isLoggedIn()){
            /* Only restore subscriptions for logged in users */
            return
        }
        billingManager.launch {
            try{
                /* Restore via active subscriptions */
                val activePurchases = billingManager.queryPurchases(BillingClient.SkuType.SUBS)
                if(activePurchases.isNotEmpty()){
                    handleSubscriptionRestore(activePurchases)
                }
                /* Restore via historical purchases */
                val historyPurchases = billingManager.queryPurchasesHistory(BillingClient.SkuType.SUBS)
                // History is queried even after active purchases were found.
                // handleSubscriptionHistory returns early if premium mode is already set.
                handleSubscriptionHistory(historyPurchases ?: emptyList())
            } catch(e: Exception){
                Timber.w(e)
            }
        }
    }

    /**
     * Updates the [AppRepository] with the restored subscriptions
     */
    private fun handleSubscriptionRestore(purchases: List<Purchase>){
        // Checked again because the history path reaches here after suspending queries, during
        // which login state may change.
        if(!quaremexApp.isLoggedIn()){
            /* Only restore subscriptions for logged in users */
            return
        }
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Each purchase is stored in its own coroutine without waiting, so one failure is
                // logged without stopping the others.
                GlobalScope.launch(Dispatchers.IO) {
                    try{
                        quaremexApp.appRepository.setPremium(
                            purchaseToken = purchase.purchaseToken,
                            subscriptionSku = purchase.sku
                        )
                    } catch(e: Exception){
                        Timber.w(e)
                    }
                }
            }
        }
    }

    /**
     * Restores the user subscription via his subscription history.
     */
    suspend fun handleSubscriptionHistory(historyRecords: List<PurchaseHistoryRecord>){
        if(!quaremexApp.isLoggedIn() || quaremexApp.isPremiumMode() || historyRecords.isEmpty()){
            /* Nothing to restore for logged out or premium users, or without history */
            return
        }
        try{
            /* Restore via historical subscriptions */
            val subscriptionSkuList = historyRecords.map{
                // History records are rebuilt as Purchase objects to read the SKU from their JSON.
                Purchase(it.originalJson, it.signature).sku
            }
            /* Get the subscription details of the retrieved SKU's */
            val skuDetailList = billingManager.querySkuDetails(BillingClient.SkuType.SUBS, subscriptionSkuList)

            val skuTimeMap = skuDetailsToTimeMap(skuDetailList)

            /* Keep the records whose subscription period has not yet ended, newest first */
            val purchases = historyRecords.filter{
                // A record whose SKU got no details counts as zero duration, so it is kept only if
                // its purchase time lies in the future. Example: a P1M record bought 20 days ago
                // ends 30 days after purchase, so it is still kept.
                it.purchaseTime + (skuTimeMap[it.sku] ?: 0L) > System.currentTimeMillis()
            }.sortedByDescending{
                it.purchaseTime
            }

            // Only the newest record still in its period is restored.
            if(purchases.isNotEmpty()){
                purchases[0].let {
                    val purchase = Purchase(it.originalJson, it.signature)
                    handleSubscriptionRestore(listOf(purchase))
                }
            }
        } catch(e: Exception){
            Timber.w(e)
        }
    }

    /**
     * Maps the subscription duration to a SKU.
     */
    private fun skuDetailsToTimeMap(skuDetails: List<SkuDetails>): Map<String, Long> {
        val map = mutableMapOf<String, Long>()
        skuDetails.forEach {
            map[it.sku] = timePeriodToLong(it.subscriptionPeriod)
        }
        return map
    }

    /**
     * Maps a string representation of a time period to a Long. The format of the string is a specific
     * ISO-8601 format.
     */
    private fun timePeriodToLong(timePeriod: String): Long{
        return try{
            if(timePeriod == ""){
                return 0
            }
            // Fewer than three characters cannot hold the prefix, a number and a unit.
            if(timePeriod.length < 3){
                return 0
            }
            //Ex. P1M, P1Y,
            val number = timePeriod.substring(1, timePeriod.length - 1)
            val unit = timePeriod[timePeriod.length - 1].lowercaseChar()

            // Months count as 30 days and years as 365 days. An unknown unit multiplies by 1 ms.
            // Example: "P3M" gives 3 * 2,592,000,000 = 7,776,000,000 ms.
            val unitMillis = when(unit){
                'd' -> 24 * 60 * 60 * 1000L
                'w' -> 7 * 24 * 60 * 60 * 1000L
                'm' -> 30 * 24 * 60 * 60 * 1000L
                'y' -> 365L * 24L * 60L * 60L * 1000L
                else -> 1L
            }

            // An Int times a Long is computed as a Long, so larger products do not wrap.
            number.toInt() * unitMillis
        }catch(e: Exception){
            Timber.w(e)
            0L
        }
    }

    /**
     * Consumes the non-subscription product with the billing library client.
     */
    fun consumePurchase(
        developerPayload: String,
        purchaseToken: String
    ){
        billingManager.launch {
            try{
                val responseCode = billingManager.consumePurchase(developerPayload, purchaseToken)
                if(responseCode != BillingClient.BillingResponseCode.OK){
                    throw BillingExceptionFactory.createException(responseCode)
                }
            } catch(e: Exception){
                Timber.w(e)
            }
        }
    }

    /**
     * Acknowledge the subscription purchase with the billing library client.
     */
    fun acknowledgePurchase(
        developerPayload: String,
        purchaseToken: String
    ){
        billingManager.launch {
            try{
                val responseCode = billingManager.acknowledgePurchase(developerPayload, purchaseToken)
                // A non-OK code is turned into an exception so it is logged by the catch below.
                if(responseCode != BillingClient.BillingResponseCode.OK){
                    throw BillingExceptionFactory.createException(responseCode)
                }
            } catch(e: Exception){
                Timber.w(e)
            }
        }
    }

    /**
     * Invalidates the billing manager
     */
    fun destroy(){
        billingManager.destroy()
    }

}
