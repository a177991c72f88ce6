/*
 * Supplies the editor's context on demand, reading callbacks.context at each call instead of
 * holding onto it.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.content.Context

import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal class AddTextSubTemplateContext(private val callbacks: EditorCallbacks) : () -> Context {

    override fun invoke() = callbacks.context
}
