/*
 * Wraps ITEM_ALREADY_OWNED, returned when buying an item that is already owned.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class ItemAlreadyOwnedException :
    BillingException(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
