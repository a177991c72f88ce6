/*
 * Lazily reads a trial's visibility, text and background color from JSON, with visibility false
 * when absent.
 */
package app.quaremex.androidbase1.models

data class SubscriptionTrial(private var json: String) : JsonItem(json) {
    val isVisible: Boolean by lazy { parsedJson.optBoolean("visible", false) }
    val text: SubscriptionTrialText by lazy {
        // A missing text object becomes an empty string.
        SubscriptionTrialText(
            parsedJson.optJSONObject("text")?.toString() ?: ""
        )
    }
    val backgroundColor: String by lazy {
        parsedJson.optString("backgroundColor")
    }
}
