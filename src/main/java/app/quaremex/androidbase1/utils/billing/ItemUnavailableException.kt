/*
 * Wraps ITEM_UNAVAILABLE, the code for a product that cannot be bought.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class ItemUnavailableException :
    BillingException(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
