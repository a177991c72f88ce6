/*
 * Shows each error message it receives in a snackbar through the editor callbacks, returning
 * nothing.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal class AddTextSubTemplateError(private val callbacks: EditorCallbacks) : (String) -> Unit {

    override fun invoke(error: String) = callbacks.showSnackBar(error)
}
