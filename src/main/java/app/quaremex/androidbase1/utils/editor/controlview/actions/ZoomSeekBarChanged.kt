/*
 * Builds the zoom change listener, which ignores the passed value and flag, reads seekBar.progress
 * directly and sends the computed zoom as a String.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.widget.SeekBar
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import kotlin.math.pow

typealias ZoomSeekBarChanged = (SeekBar, Float, Boolean) -> Unit

/**
 * With step 0.05 and min -1, progress 20 sends roughly 1 and progress 40 roughly 4, since step is
 * a Float widened to Double.
 */
fun getZoomSeekBarChanged(
    step: Float,
    min: Int,
    editorCallbacks: EditorCallbacks
): ZoomSeekBarChanged =
    { seekBar, _, _ ->
        // The seek bar position is the base-4 exponent of the zoom
        val zoom: Double =
            4.0.pow((seekBar.progress.toDouble() * step) + min)
        editorCallbacks.connector()
            .setProperty(DVProperty.Zoom, zoom.toString())
    }
