/*
 * Exposes the feed screen's navigation actions, each passing its arguments unchanged to
 * NavGraphDirections.
 */
package app.quaremex.androidbase1.fragments

import androidx.navigation.NavDirections
import app.quaremex.androidbase1.NavGraphDirections

class FeedFragmentDirections private constructor() {
  companion object {
    /**
     * Both source and sourceAction default to unknown when omitted.
     */
    fun actionGlobalSubscriptionFragment(source: String = "unknown", sourceAction: String =
        "unknown"): NavDirections = NavGraphDirections.actionGlobalSubscriptionFragment(source, sourceAction)

    fun actionGlobalFeedFragment(source: String = "unknown"): NavDirections =
        NavGraphDirections.actionGlobalFeedFragment(source)
  }
}
