/*
 * Builds the height control by passing DVProperty.Height to the shared height-or-width seek bar
 * builder and returning its expanded items as they come.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal object heightAction : (EditorCallbacks) -> List<ExpandedItem> {
    override fun invoke(callbacks: EditorCallbacks): List<ExpandedItem> {
        return getHeightOrWidthSeekBar(DVProperty.Height, callbacks)
    }
}
