/*
 * Lists four save stages, NONE and three SAVING_ steps, numbered 0 to 3.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

enum class ProjectSaveState (private val value: Int) {
    NONE(0),
    SAVING_JSON(1),
    SAVING_IMG(2),
    SAVING_VID(3)
}
