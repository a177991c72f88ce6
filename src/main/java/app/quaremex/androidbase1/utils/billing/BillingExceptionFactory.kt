/*
 * Maps a Play Billing response code to the matching BillingException subclass, with one class for
 * each listed code.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode

object BillingExceptionFactory {

    /**
     * Each listed code gets its own subclass, so USER_CANCELED gives UserCanceledException with
     * errorCode USER_CANCELED; any other value, OK included, falls through to BillingOk, so the
     * result is never null.
     */
    fun createException(errorCode: Int) = when (errorCode) {
        BillingResponseCode.SERVICE_UNAVAILABLE -> ServiceUnavailableException()
        BillingResponseCode.BILLING_UNAVAILABLE -> BillingUnavailableException()
        BillingResponseCode.ITEM_UNAVAILABLE -> ItemUnavailableException()
        BillingResponseCode.DEVELOPER_ERROR -> DeveloperErrorException()
        BillingResponseCode.ERROR -> FatalErrorException()
        BillingResponseCode.ITEM_ALREADY_OWNED -> ItemAlreadyOwnedException()
        BillingResponseCode.ITEM_NOT_OWNED -> ItemNotOwnedException()
        BillingResponseCode.SERVICE_DISCONNECTED -> BillingServiceDisconnectedException()
        BillingResponseCode.SERVICE_TIMEOUT -> ServiceTimeoutException()
        BillingResponseCode.FEATURE_NOT_SUPPORTED -> FeatureNotSupportedException()
        BillingResponseCode.USER_CANCELED -> UserCanceledException()
        else -> BillingOk()
    }

}
