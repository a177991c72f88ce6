/*
 * Wraps ITEM_NOT_OWNED, the code for acting on an item that is not owned.
 */
package app.quaremex.androidbase1.utils.billing

import com.android.billingclient.api.BillingClient

class ItemNotOwnedException : BillingException(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
