/*
 * Reports on every call whether the editor's bottom sheet view is currently visible, reading it
 * fresh each time.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal class AddTextIsVisible(private val callbacks: EditorCallbacks) : () -> Boolean {

    override fun invoke() = callbacks.bottomSheetView().isVisible
}
