/*
 * Asks the editor connector to set the SelectParent property with no value; the action returns
 * Unit, so it builds no expanded items.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

typealias EditorActionSelectParent = (editorCallbacks: EditorCallbacks) -> Unit

val selectParentAction: EditorActionSelectParent = { editorCallbacks ->
    editorCallbacks.connector().setProperty(DVProperty.SelectParent)
}
