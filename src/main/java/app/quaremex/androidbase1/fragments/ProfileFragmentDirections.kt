/*
 * Builds navigation actions to the global subscription and feed destinations by forwarding to
 * NavGraphDirections, using "unknown" for any source argument left out.
 */
package app.quaremex.androidbase1.fragments

import androidx.navigation.NavDirections

import app.quaremex.androidbase1.NavGraphDirections

/**
 * The private constructor leaves the companion functions as the only way to use this class.
 */
class ProfileFragmentDirections private constructor() {
  companion object {
    fun actionGlobalSubscriptionFragment(source: String = "unknown",
        sourceAction: String = "unknown"): NavDirections =
        NavGraphDirections.actionGlobalSubscriptionFragment(source, sourceAction)

    fun actionGlobalFeedFragment(source: String = "unknown"): NavDirections =
        NavGraphDirections.actionGlobalFeedFragment(source)
  }
}
