/*
 * Exposes the global subscription and feed actions for the tag template screen, passing each call
 * unchanged to NavGraphDirections with "unknown" for any omitted source value.
 */
package app.quaremex.androidbase1.fragments

import androidx.navigation.NavDirections

import app.quaremex.androidbase1.NavGraphDirections

/**
 * The private constructor leaves the companion functions as the only entry points.
 */
class TagTemplateFragmentDirections private constructor() {
    companion object {
        fun actionGlobalSubscriptionFragment(
            source: String = "unknown",
            sourceAction: String = "unknown",
        ): NavDirections = NavGraphDirections.actionGlobalSubscriptionFragment(
            source,
            sourceAction
        )

        fun actionGlobalFeedFragment(
            source: String = "unknown",
        ): NavDirections = NavGraphDirections.actionGlobalFeedFragment(
            source
        )
    }
}
