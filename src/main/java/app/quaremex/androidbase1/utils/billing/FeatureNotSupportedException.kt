/*
 * Wraps FEATURE_NOT_SUPPORTED, the code for a requested billing feature that is not supported.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class FeatureNotSupportedException :
    BillingException(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
