/*
 * Builds a single seek bar item for the Duration property, with a 5-second minimum and 0.1 steps.
 * A stored duration string is turned into a step count for display, and each drag writes the new
 * value back. Example: "6.5" gives (6.5 − 5) / 0.1 = 15 steps, and an empty value gives 0.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.view.View
import android.widget.TextView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.expanded.ItemFactory
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.visible
import kotlin.math.roundToInt

/**
 * Returns sublist for Page Property Duration.
 */
val durationAction: (EditorCallbacks) -> List<ExpandedItem> = {
    val min = 5
    val step = 0.1f
    listOf(ItemFactory.seekBar(it.context,
        DVProperty.Duration,
        min = min,
        step = step,
        onObserve = { seekbar, value ->
            seekbar.progress =
                (((if (value.isEmpty()) min.toDouble()
                else value.toDouble()) - min) / step).roundToInt()

        },
        viewInitializer = { view ->
            view.findViewById<TextView>(R.id.seekbar_text)?.let {
                // The label starts at the minimum, which matches progress 0 for an empty value.
                it.text = "${min}s"
                it.visible()
            }
        }) { seekBar, progress, _ ->
            (seekBar.parent as View).findViewById<TextView>(R.id.seekbar_text)?.let {
                // Here progress is already a decimal number and is shown with one decimal place,
                // for example "6.5s".
                it.text = "${
                    String.format("%.1f", progress)
                }s"
            }
            it.connector().setProperty(DVProperty.Duration, "${progress}")
        })
}
