/*
 * Wraps USER_CANCELED, the code for a purchase flow the user cancelled.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class UserCanceledException : BillingException(BillingClient.BillingResponseCode.USER_CANCELED)
