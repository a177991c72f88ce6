/*
 * Pairs an integer id with a callback that receives two DynamicViewState values.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

data class DynamicViewCallback (
    val callbackId: Int,
    val stateCallback: (DynamicViewState, DynamicViewState) -> Unit
)
