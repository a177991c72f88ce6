/*
 * Reacts to each dynamic view state change on the UI thread by showing or hiding the Unity
 * container and, for two states, calling the activity's renderTouchPrevention.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewState
import app.quaremex.androidbase1.space.quaremex.unitycontainer.UnityContainer

internal class DynamicViewCallbackListener(private val activity: EditorActivity) : (DynamicViewState, DynamicViewState) -> Unit {
    /**
     * Only event is read; the first state argument is ignored.
     */
    override fun invoke(dynamicViewState: DynamicViewState, event: DynamicViewState) {
        activity.runOnUiThread {
            // Container visibility is driven by blockedState alone, so every event sets it.
            if (event.blockedState) {
                activity.findViewById<UnityContainer>(R.id.unityContainer).hide()
            } else {
                activity.findViewById<UnityContainer>(R.id.unityContainer).show()
            }
            // LOADED turns touch prevention off and BLOCKED_WAITING turns it on; any other state
            // leaves it unchanged.
            when (event) {
                DynamicViewState.LOADED -> activity.renderTouchPrevention(false)
                DynamicViewState.BLOCKED_WAITING -> activity.renderTouchPrevention(true)
                else -> {}
            }
        }
    }
}
