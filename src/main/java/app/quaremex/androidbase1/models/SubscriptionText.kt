/*
 * Lazily reads the value and color strings from the parsed JSON.
 */
package app.quaremex.androidbase1.models

open class SubscriptionText(private var json: String) : JsonItem(json) {
    val value: String by lazy { parsedJson.optString("value") }
    val color: String by lazy { parsedJson.optString("color") }
}
