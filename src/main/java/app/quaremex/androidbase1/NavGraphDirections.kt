/*
 * Builds navigation requests for two destinations: callers go through the companion factories,
 * which return the private data classes as NavDirections, and navigation reads each one's action
 * id and argument bundle. Omitted arguments default to "unknown".
 */
package app.quaremex.androidbase1

import android.os.Bundle
import androidx.navigation.NavDirections

/**
 * The private constructor leaves the companion object as the only entry point.
 */
class NavGraphDirections private constructor() {
  private data class ActionGlobalSubscriptionFragment(
    public val source: String = "unknown",
    public val sourceAction: String = "unknown",
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_global_subscriptionFragment

    public override fun getArguments(): Bundle
      {
        val result = Bundle()
        result.putString("source", this.source)
        // The bundle key is snake_case "source_action", unlike the property name, so the receiving
        // screen must read that exact key.
        result.putString("source_action", this.sourceAction)
        return result
      }
  }

  private data class ActionGlobalFeedFragment(
    public val source: String = "unknown",
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_global_feedFragment

    public override fun getArguments(): Bundle
      {
        val result = Bundle()
        result.putString("source", this.source)
        return result
      }
  }

  public companion object {
    public fun actionGlobalSubscriptionFragment(source: String = "unknown", sourceAction: String
        = "unknown"): NavDirections = ActionGlobalSubscriptionFragment(source, sourceAction)

    public fun actionGlobalFeedFragment(source: String = "unknown"): NavDirections =
        ActionGlobalFeedFragment(source)
  }
}
