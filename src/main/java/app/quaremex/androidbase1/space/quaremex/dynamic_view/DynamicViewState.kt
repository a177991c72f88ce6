/*
 * Lists the view states in order; blockedState is true only for NONE, INITIALIZED and LOADING.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

enum class DynamicViewState (private val value: Int, val blockedState: Boolean = false) {
    NONE(0, true),
    INITIALIZED(1, true),
    LOADING(2, true),
    LOADED(3),
    PREVIEWING(4),
    PREVIEWING_PAUSED(5),
    WAITING(6),
    BLOCKED_WAITING(7)
}
