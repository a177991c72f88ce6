/*
 * Success value from the factory, with errorCode set to response code OK.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode

class BillingOk : BillingException(BillingResponseCode.OK)
