/*
 * Fills an intent to open the subscription fragment, naming EditorActivity for the back stack and
 * passing an action button name and snackbar text, both nullable.
 */
package app.quaremex.androidbase1

import android.content.Intent

internal class OpenSubscriptionFragAction(private val text: String?, private val actionButtonName: String?) : (Intent) -> Unit {
    override operator fun invoke(intent: Intent) {
        // The extra is the fragment's resource id as an int.
        intent.putExtra("default_fragment", R.id.subscriptionFragment)
        intent.putExtra("backstack_activity", EditorActivity::class.java)
        intent.putExtra("fragment_action_button", actionButtonName)
        intent.putExtra("SNACKBAR_MESSAGE", text)
    }
}
