/*
 * Invoking this action does nothing but call getSubTemplates on the given editor callbacks and
 * discard any result.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal object addTextAction : (EditorCallbacks) -> Unit {

    override fun invoke(callbacks: EditorCallbacks) {
        callbacks.getSubTemplates()
    }
}
