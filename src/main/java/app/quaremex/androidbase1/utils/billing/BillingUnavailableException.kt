/*
 * Wraps BILLING_UNAVAILABLE and exposes it through errorCode for callers to inspect.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class BillingUnavailableException :
    BillingException(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
