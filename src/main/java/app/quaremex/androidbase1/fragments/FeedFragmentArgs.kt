/*
 * Carries the feed screen's navigation argument source to and from a Bundle under the key source,
 * defaulting to unknown.
 */
package app.quaremex.androidbase1.fragments

import android.os.Bundle
import androidx.navigation.NavArgs

data class FeedFragmentArgs(
  val source: String = "unknown"
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("source", this.source)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FeedFragmentArgs {
      // Sets the class loader before reading so the bundle can restore its contents.
      bundle.setClassLoader(FeedFragmentArgs::class.java.classLoader)
      val __source : String
      // A missing key falls back to unknown, but a key present with a null value throws
      // IllegalArgumentException.
      if (bundle.containsKey("source")) {
        __source = bundle.getString("source") ?:
            throw IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.")
      } else {
        __source = "unknown"
      }
      return FeedFragmentArgs(__source)
    }
  }
}
