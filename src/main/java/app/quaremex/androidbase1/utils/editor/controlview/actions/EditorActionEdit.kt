package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVCommand
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

/**
 * Sends the SelectBackground command.
 */
val editAction: (EditorCallbacks) -> Unit = {
    it.connector().sendCommand(DVCommand.SelectBackground)
}
