/*
 * Wraps SERVICE_UNAVAILABLE and exposes it through errorCode for callers to check.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class ServiceUnavailableException :
    BillingException(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
