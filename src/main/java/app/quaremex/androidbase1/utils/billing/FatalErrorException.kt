/*
 * Wraps the generic ERROR response code from Play Billing.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class FatalErrorException : BillingException(BillingClient.BillingResponseCode.ERROR)
