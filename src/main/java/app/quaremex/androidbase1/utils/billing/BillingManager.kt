/*
 * Wraps the Play Billing client in suspend functions for connecting, querying purchases and
 * product details, launching purchases, and acknowledging or consuming them. Each query first
 * calls connectIfRequired, which connects only when the client is not ready. Purchase results
 * reach launchBillingFlow through an unbounded channel that onPurchasesUpdated fills.
 * querySkuDetails stores product details in a LoadedProducts cache, and launchBillingFlow reads
 * that cache, so an SKU's details must be queried before its purchase flow can start. destroy ends
 * the connection, closes the channel and cancels the job, and a later connect replaces the closed
 * channel.
 */
package app.quaremex.androidbase1.utils.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

import timber.log.Timber

/**
 * Facade around the BillingClient.
 * It connects the client on demand, checking whether it is connected each time
 * an interaction with the client is expected.
 * It provides 'suspend' methods that interact with Google Billing.
 */
class BillingManager(private val applicationContext: Context) : PurchasesUpdatedListener,
    CoroutineScope
{
    // The purchases list is empty when the listener received null purchases.
    data class PurchaseResult(val responseCode: Int, val purchases: List<Purchase>)
    // skuType keeps cache entries of different SKU types apart, so the same id can be stored once
    // per type.
    data class Product(val skuId: String, val skuType: String, var skuDetails: SkuDetails)

    private val job: CompletableJob = Job()
    // Coroutines launched in this scope run on the main thread and are all cancelled when destroy
    // cancels job.
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    private val loadedProducts = LoadedProducts()
    // Built on first access, and destroy also reads isReady, so calling destroy builds the client
    // if nothing else has.
    private val billingClient: BillingClient by lazy{
        BillingClient.newBuilder(applicationContext)
            .enablePendingPurchases()
            .setListener(this).build()
    }

    // Set by destroy and checked by connect, which installs a fresh channel because a closed
    // channel rejects trySend.
    internal var isPurchaseChannelClosed = false
    // Delivers the results of onPurchasesUpdated to launchBillingFlow, which waits on it.
    internal var purchaseChannel = Channel<PurchaseResult>(Channel.UNLIMITED)

    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {
        // A null result sends nothing, so a launchBillingFlow waiting on the channel keeps
        // waiting.
        if(billingResult == null) return
        // trySend never suspends on an unlimited channel. Results that arrive while nobody waits
        // stay queued and are returned by the next receive.
        purchaseChannel.trySend(PurchaseResult(billingResult.responseCode, purchases ?: listOf()))
    }

    // Because the channel is closed, a receive already waiting in launchBillingFlow fails once any
    // queued results have been taken.
    fun destroy(){
        if(billingClient.isReady)
            billingClient.endConnection()
        purchaseChannel.close()
        isPurchaseChannelClosed = true
        job.cancel()
    }

    // Resumes with the setup response code, which can be a non-OK code that the caller must check.
    // A null result or a disconnect before setup resumes with an exception instead.
    suspend fun connect() = suspendCoroutine<Int> { continuation ->
        billingClient.startConnection(object : BillingClientStateListener {
            // The listener can be called again later, for example on a disconnect after setup, but
            // a continuation may resume only once, so only the first callback counts.
            var isResumed = false
            override fun onBillingSetupFinished(billingResult: BillingResult?) {
                if(isResumed) return
                isResumed = true
                if(billingResult == null){
                    continuation.resumeWithException(BillingUnavailableException())
                }else{
                    // The channel is recreated only after setup reports back, and only if destroy
                    // closed it.
                    if(isPurchaseChannelClosed){
                        purchaseChannel = Channel(Channel.UNLIMITED)
                    }
                    continuation.resume(billingResult.responseCode)
                }
            }
            override fun onBillingServiceDisconnected() {
                if(isResumed) return
                isResumed = true
                continuation.resumeWithException(BillingServiceDisconnectedException())
            }
        })
    }
    // Connection failures are logged and swallowed, and non-OK setup codes are ignored, so the
    // caller still goes on to call the client and gets that call's own error.
    internal suspend fun connectIfRequired() {
        if(billingClient.isReady) return
        try {
            connect()
        }catch(e: Exception){
            Timber.w(e)
        }
    }

    // --------------------------
    suspend fun queryPurchasesHistory(@BillingClient.SkuType skuType: String): List<PurchaseHistoryRecord>? {
        connectIfRequired()
        // On OK it resumes with the history list, which may be null. Any other code becomes an
        // exception from BillingExceptionFactory.
        return suspendCoroutine { c ->
            billingClient.queryPurchaseHistoryAsync(skuType, object: PurchaseHistoryResponseListener{
                override fun onPurchaseHistoryResponse(
                    billingResult: BillingResult,
                    purchaseHistoryRecord: MutableList<PurchaseHistoryRecord>?
                ) {
                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                        c.resume(purchaseHistoryRecord)
                    else
                        c.resumeWithException(BillingExceptionFactory.createException(billingResult.responseCode))
                }
            })
        }
    }

    suspend fun queryPurchases(@BillingClient.SkuType skuType: String): List<Purchase> {
        connectIfRequired()

        // queryPurchases here returns its result directly, so the continuation resumes before
        // suspendCoroutine returns.
        return suspendCoroutine { c ->
            billingClient.queryPurchases(skuType).apply {
                if(responseCode == BillingClient.BillingResponseCode.OK){
                    c.resume(purchasesList)
                }else{
                    c.resumeWithException(BillingExceptionFactory.createException(responseCode))
                }
            }
        }
    }

    @Throws(BillingException::class)
    suspend fun querySkuDetails(
        @BillingClient.SkuType skuType: String,
        skuList: List<String>
    ): List<SkuDetails> {
        connectIfRequired()

        // Details already loaded are served from the cache, only the rest is queried.
        val skuDetailsList = mutableListOf<SkuDetails>()
        // For example, with skuList [a, b, c] and only a cached for this type, loaded is [a] and
        // notLoaded is [b, c].
        val loadedAndNotLoadedSkuPair = loadedProducts.getLoadedAndNotLoadedSkuPair(skuType, skuList)
        val loadedSku = loadedAndNotLoadedSkuPair.first
        val notLoadedSku = loadedAndNotLoadedSkuPair.second

        if(loadedSku.isNotEmpty())
            // Cached details come first in the returned list, and newly queried details are
            // appended after them.
            skuDetailsList.addAll(loadedProducts.getSkuDetails(skuType, loadedSku))

        // When every SKU is cached, no request is sent to the billing service.
        if(notLoadedSku.isEmpty()){
            return skuDetailsList
        }

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(notLoadedSku)
            .setType(skuType)
            .build()

        val skuDetailsResult = billingClient.querySkuDetails(params)
        if(skuDetailsResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK){
            throw BillingExceptionFactory.createException(skuDetailsResult.billingResult.responseCode)
        }
        // A null or empty response caches nothing, so those SKUs are queried again on the next
        // call.
        skuDetailsResult.skuDetailsList?.let{
            if(it.isNotEmpty()){
                loadedProducts.addProducts(skuType, it)
                skuDetailsList.addAll(it)
            }
        }
        return skuDetailsList
    }

    @Throws(BillingException::class)
    suspend fun launchBillingFlow(activity: Activity, skuId: String): PurchaseResult {
        connectIfRequired()

        // Looks up the SKU by id in the cache only, so the SKU must have been loaded by
        // querySkuDetails first.
        val skuDetail = loadedProducts.getSkuDetail(skuId) ?: throw ItemUnavailableException()
        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build()
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

        // OK only means the purchase screen opened. The outcome arrives later through
        // onPurchasesUpdated.
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
            // Wait while onPurchasesUpdated is called
            return purchaseChannel.receive()
        }else{
            throw BillingExceptionFactory.createException(billingResult.responseCode)
        }
    }

    // Returns the response code without throwing, so the caller must check for OK.
    suspend fun acknowledgePurchase(developerPayload: String, purchaseToken: String): Int {
        connectIfRequired()
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .setDeveloperPayload(developerPayload)
            .build()
        return billingClient.acknowledgePurchase(params).responseCode
    }

    suspend fun consumePurchase(developerPayload: String, purchaseToken: String): Int {
        connectIfRequired()
        val params = ConsumeParams.newBuilder()
            .setDeveloperPayload(developerPayload)
            .setPurchaseToken(purchaseToken)
            .build()

        // Every response code is passed back unchanged, and the returned token is not used.
        return suspendCoroutine { c ->
            billingClient.consumeAsync(params, object: ConsumeResponseListener{
                override fun onConsumeResponse(billingResult: BillingResult, token: String?) {
                    c.resume(billingResult.responseCode)
                }
            })
        }
    }

    // Entries are only ever appended, never removed, so they last as long as this manager.
    class LoadedProducts{
        private val products = mutableListOf<Product>()
        private fun getLoadedSku(skuType: String): List<String> {
            val result = mutableListOf<String>()
            for(product in products){
                if(product.skuType == skuType)
                    result.add(product.skuId)
            }
            return result
        }
        fun getLoadedAndNotLoadedSkuPair(
            skuType: String,
            skuList: List<String>
        ): Pair<List<String>, List<String>>{
            val loadedSkuList = getLoadedSku(skuType)
            val notLoadedSkuList = mutableListOf<String>()
            val alreadyLoadedSkuList = mutableListOf<String>()
            // Order is kept and each entry is sorted on its own, so a duplicate in skuList appears
            // twice in its output list.
            for(sku in skuList){
                if(sku !in loadedSkuList){
                    notLoadedSkuList.add(sku)
                }else{
                    alreadyLoadedSkuList.add(sku)
                }
            }
            return alreadyLoadedSkuList to notLoadedSkuList
        }
        /**
         * Results follow cache order, not the order of skuList.
         */
        fun getSkuDetails(skuType: String, skuList: List<String>): List<SkuDetails> {
            val result = mutableListOf<SkuDetails>()
            for(product in products){
                if(product.skuType == skuType && product.skuId in skuList)
                    result.add(product.skuDetails)
            }
            return result
        }
        /**
         * Appends without checking for SKUs already cached.
         */
        fun addProducts(skuType: String, skuDetailsList: List<SkuDetails>) {
            val list = skuDetailsList.map{
                Product(skuType = skuType, skuId = it.sku, skuDetails = it)
            }
            products.addAll(list)
        }

        /**
         * Returns the first entry with a matching id, whatever its type.
         */
        fun getSkuDetail(skuId: String): SkuDetails? {
            for(product in products){
                if(product.skuId == skuId)
                    return product.skuDetails
            }
            return null
        }
    }
}
