/*
 * Builds the width action's expanded items by passing the Width property to
 * getHeightOrWidthSeekBar, so the items and their behaviour come entirely from that helper.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

typealias EditorActionWidth = (editorCallbacks: EditorCallbacks) -> List<ExpandedItem>

val widthAction: EditorActionWidth = { editorCallbacks ->
    getHeightOrWidthSeekBar(DVProperty.Width, editorCallbacks)
}
