package app.quaremex.androidbase1

import android.content.Intent

import java.io.Serializable

internal class OpenSubscriptionFragAction(private val text: String?, private val actionButtonName: String?) : (Intent) -> Unit {
    override operator fun invoke(intent: Intent) {
        // The extra is the fragment's resource id as an int.
        intent.putExtra("default_fragment", R.id.subscriptionFragment)
        // java.lang.Class implements Serializable, so the cast selects the Serializable putExtra
        // overload.
        intent.putExtra("backstack_activity", EditorActivity::class.java as Serializable)
        intent.putExtra("fragment_action_button", actionButtonName)
        intent.putExtra("SNACKBAR_MESSAGE", text)
    }
}
