/*
 * Carries the source and source action arguments of the subscription screen, writing them to a
 * Bundle under the keys "source" and "source_action" and reading them back, with "unknown" for a
 * missing key.
 */
package app.quaremex.androidbase1.fragments

import android.os.Bundle

import androidx.navigation.NavArgs

data class SubscriptionFragmentArgs(
    val source: String = "unknown",
    val sourceAction: String = "unknown",
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("source", this.source)
        result.putString("source_action", this.sourceAction)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SubscriptionFragmentArgs {
            // Points the bundle at this class's class loader before any value is read from it.
            bundle.classLoader = SubscriptionFragmentArgs::class.java.classLoader
            val _source : String
            // A missing key falls back to "unknown", but a key that is present with a null value
            // throws, so only absence yields the default.
            if (bundle.containsKey("source")) {
                _source = bundle.getString("source") ?: throw IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.")
            } else {
                _source = "unknown"
            }
            val _sourceAction : String
            // Follows the same rule as source: a missing "source_action" gives "unknown", and a
            // null value throws.
            if (bundle.containsKey("source_action")) {
                _sourceAction = bundle.getString("source_action") ?: throw IllegalArgumentException("Argument \"source_action\" is marked as non-null but was passed a null value.")
            } else {
                _sourceAction = "unknown"
            }
            return SubscriptionFragmentArgs(_source, _sourceAction)
        }
    }
}
