/*
 * Wraps SERVICE_DISCONNECTED, the code for a dropped billing service connection.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class BillingServiceDisconnectedException :
    BillingException(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
