/*
 * Open base that reads banner fields from the parsed JSON, each lazily, so a field is parsed once
 * per instance.
 */
package app.quaremex.androidbase1.models

open class SubscriptionBannerGeneric(json: String) : JsonItem(json) {

    val isVisible by lazy {
        // A banner is visible unless the JSON explicitly sets "visible" to false.
        parsedJson.optBoolean("visible", true)
    }

    val backgroundColor by lazy {
        parsedJson.optString("backgroundColor")
    }

    val text by lazy {
        SubscriptionText(parsedJson.optJSONObject("text").toString())
    }
}
