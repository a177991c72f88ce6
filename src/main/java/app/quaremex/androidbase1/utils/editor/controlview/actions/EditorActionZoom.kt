/*
 * Builds one zoom seek bar whose position is a base-4 exponent from min -1 to max 1 in 0.05 steps,
 * so zoom runs from 0.25 to 4.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.expanded.ItemFactory
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

typealias EditorActionZoom = (editorCallbacks: EditorCallbacks) -> List<ExpandedItem>

/**
 * The max, min and step literals are repeated in all three callbacks, and all must match so that
 * the initial position, read-back and sent zoom agree.
 */
val zoomAction: EditorActionZoom = { editorCallbacks ->
    listOf(
        ItemFactory.seekBar(
            context = editorCallbacks.context,
            property = DVProperty.Zoom,
            max = 1,
            min = -1,
            step = 0.05f,
            onObserve = getZoomSeekBarValue(1, -1, 0.05f),
            viewInitializer = getZoomSeekBarInit(1, -1, 0.05f),
            onSeekBarChangeListener = getZoomSeekBarChanged(0.05f, -1, editorCallbacks)
        )
    )
}
