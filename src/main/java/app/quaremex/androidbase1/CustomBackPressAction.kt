/*
 * Prepares a given Intent in place by marking it to clear the activities above its target and
 * tagging "editor" as the fragment open source.
 */
package app.quaremex.androidbase1

import android.content.Intent

internal object CustomBackPressAction : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        // Plain assignment replaces any flags already on the intent instead of adding to them.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("fragment_open_source", "editor")
    }
}
