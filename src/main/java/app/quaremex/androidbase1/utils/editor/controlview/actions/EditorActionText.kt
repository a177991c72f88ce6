/*
 * Builds the text action's single expanded item, an edit text bound to the Text property, whose
 * listener from getEditorActionTextItem sends every edit to the connector.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.expanded.ItemFactory
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

typealias EditorActionText = (EditorCallbacks) -> List<ExpandedItem>

/**
 * The same callbacks supply both the item's context and the connector that the listener writes to.
 */
val textAction: EditorActionText = { editorCallbacks ->
    listOf(
        ItemFactory.editText(
            context = editorCallbacks.context,
            property = DVProperty.Text,
            onTextChangeListener = getEditorActionTextItem(editorCallbacks)
        )
    )
}
