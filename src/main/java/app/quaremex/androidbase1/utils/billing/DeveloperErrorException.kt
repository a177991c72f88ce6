/*
 * Wraps DEVELOPER_ERROR, the code for a billing API that was called wrongly.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class DeveloperErrorException : BillingException(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
