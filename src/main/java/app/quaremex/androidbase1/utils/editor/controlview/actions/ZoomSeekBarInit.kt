/*
 * Returns an initializer that sets the view's seekbar, if present, to (max - min) / (2 * step)
 * truncated to Int.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.view.View
import android.widget.SeekBar
import app.quaremex.androidbase1.R

typealias ZoomSeekBarInit = (view: View) -> Unit

fun getZoomSeekBarInit(
    max: Int,
    min: Int,
    step: Float
): ZoomSeekBarInit = { view ->
    view.findViewById<SeekBar>(R.id.seekbar)?.apply {
        // For 1, -1 and 0.05 this gives 20, which means zoom 1.
        progress = (((max - min) / (2 * step)).toInt())
    }
}
