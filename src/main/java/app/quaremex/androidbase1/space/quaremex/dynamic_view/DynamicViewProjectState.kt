/*
 * Lists three project states, UNINIT, INIT and UNSAVED, numbered 0 to 2.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

enum class DynamicViewProjectState (private val value: Int) {
    UNINIT(0),
    INIT(1),
    UNSAVED(2)
}
