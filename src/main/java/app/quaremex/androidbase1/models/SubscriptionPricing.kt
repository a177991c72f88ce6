/*
 * Lazily reads pricing from a JSON string: each price key's object is serialized again and handed
 * to its own SubscriptionPrice, and an empty string is passed when that object is missing.
 */
package app.quaremex.androidbase1.models

data class SubscriptionPricing(private var json: String) : JsonItem(json) {
    val slashedPrice: SubscriptionPrice by lazy { SubscriptionPrice(parsedJson.optJSONObject("slashed_price")?.toString() ?: "") }
    val primaryPrice: SubscriptionPrice by lazy { SubscriptionPrice(parsedJson.optJSONObject("primary_price")?.toString() ?: "") }
    val secondaryPrice: SubscriptionPrice by lazy { SubscriptionPrice(parsedJson.optJSONObject("secondary_price")?.toString() ?: "") }
    /**
     * Both numeric factors fall back to 1.0 when the key is absent or not a number.
     */
    val slashedPriceMultiplier: Double by lazy { parsedJson.optDouble("slashed_price_multiplier",1.0) }
    val primaryPriceDivisor: Double by lazy { parsedJson.optDouble("primary_price_divisor",1.0) }
}
