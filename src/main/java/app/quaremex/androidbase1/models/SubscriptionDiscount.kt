/*
 * A banner variant that also exposes the "discount_reason" text, parsed lazily.
 */
package app.quaremex.androidbase1.models

data class SubscriptionDiscount(private val json: String) : SubscriptionBannerGeneric(json) {
    val offerText by lazy {
        parsedJson.optString("discount_reason")
    }
}
