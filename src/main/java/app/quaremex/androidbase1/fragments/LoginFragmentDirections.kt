/*
 * Builds NavDirections for leaving the login screen. A private data class supplies the
 * login-to-subscription action id and packs source and sourceAction into a Bundle. The companion
 * returns that action and two global actions delegated to NavGraphDirections, with every string
 * defaulting to "unknown". The private constructor leaves the companion functions as the only way
 * in.
 */
package app.quaremex.androidbase1.fragments

import android.os.Bundle

import androidx.navigation.NavDirections

import app.quaremex.androidbase1.NavGraphDirections
import app.quaremex.androidbase1.R

class LoginFragmentDirections private constructor() {
    private data class ActionLogInFragmentToSubscriptionFragment(val source:String = "unknown",
                                                                 val sourceAction:String = "unknown") : NavDirections {
        override fun getActionId(): Int = R.id.action_logInFragment_to_subscriptionFragment

        /**
         * A new Bundle is built on each call. sourceAction is stored under the key source_action,
         * while source keeps its own name.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("source", this.source)
            result.putString("source_action", this.sourceAction)
            return result
        }
    }

    companion object {
        fun actionLogInFragmentToSubscriptionFragment(source:String = "unknown",
                                                      sourceAction:String = "unknown"): NavDirections  =
            ActionLogInFragmentToSubscriptionFragment(source, sourceAction)

        /**
         * This action and actionGlobalFeedFragment only forward to NavGraphDirections, so their
         * action ids and bundle keys are defined there, not here.
         */
        fun actionGlobalSubscriptionFragment(source:String = "unknown",
                                             sourceAction:String = "unknown"): NavDirections =
                NavGraphDirections.actionGlobalSubscriptionFragment(source, sourceAction)

        fun actionGlobalFeedFragment(source:String = "unknown"): NavDirections =
                NavGraphDirections.actionGlobalFeedFragment(source)
    }
}
