/*
 * Reads a price's visible flag and period lazily from the parsed JSON; value is a separate mutable
 * field.
 */
package app.quaremex.androidbase1.models

data class SubscriptionPrice(private var json: String) : JsonItem(json) {
    val isVisible: Boolean by lazy {
        parsedJson.optBoolean("visible")
    }

    val period: String by lazy {
        parsedJson.optString("period")
    }

    var value: String = ""
}
