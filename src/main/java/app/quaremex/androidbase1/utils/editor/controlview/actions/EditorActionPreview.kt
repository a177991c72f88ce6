/*
 * Sends the PreviewTemplate command through the editor's connector when invoked, returning nothing
 * and keeping no state.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVCommand
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal object previewAction : (EditorCallbacks) -> Unit {
    override fun invoke(callbacks: EditorCallbacks) {
        callbacks.connector().sendCommand(DVCommand.PreviewTemplate)
    }
}
