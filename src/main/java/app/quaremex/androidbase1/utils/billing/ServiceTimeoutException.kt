/*
 * Wraps SERVICE_TIMEOUT, the code for a billing request that timed out.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class ServiceTimeoutException : BillingException(BillingClient.BillingResponseCode.SERVICE_TIMEOUT)
