package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

/**
 * Sets the Delete property of the current view.
 */
val deleteAction: (EditorCallbacks) -> Unit = {
    it.connector().setProperty(DVProperty.Delete, "true")
}
