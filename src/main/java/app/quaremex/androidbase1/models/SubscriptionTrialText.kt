/*
 * Adds a mutable message, not read from JSON and starting empty, to the inherited text fields.
 */
package app.quaremex.androidbase1.models

data class SubscriptionTrialText(private var json: String) : SubscriptionText(json) {
    var message: String = ""
}
