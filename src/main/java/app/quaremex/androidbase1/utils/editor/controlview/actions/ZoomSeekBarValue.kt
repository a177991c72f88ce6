package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.widget.SeekBar
import kotlin.math.log
import kotlin.math.roundToInt

typealias ZoomSeekBarValue = (SeekBar, String) -> Unit

/**
 * An empty value counts as zoom max and a non-numeric one throws. The position is rounded to the
 * nearest step, so a value the seek bar sent comes back to the same position.
 */
fun getZoomSeekBarValue(
    max: Int,
    min: Int,
    step: Float
): ZoomSeekBarValue = { seekBar, value ->
    // Converts the zoom value back to its base-4 exponent position
    seekBar.progress =
        (((log(if (value.isEmpty()) max.toDouble() else value.toDouble(), 4.0) - min) / step).roundToInt())
}
