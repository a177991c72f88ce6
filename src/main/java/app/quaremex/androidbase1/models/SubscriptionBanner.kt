/*
 * Concrete banner type built from a raw JSON string. Its data-class equality compares only that
 * string.
 */
package app.quaremex.androidbase1.models

data class SubscriptionBanner(private val json: String) : SubscriptionBannerGeneric(json)
