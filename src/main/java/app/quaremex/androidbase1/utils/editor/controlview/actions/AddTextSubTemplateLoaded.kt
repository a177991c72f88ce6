/*
 * Handles a tapped template: it loads the model's template into the editor first and only then
 * hides the bottom sheet.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal class AddTextSubTemplateLoaded(private val callbacks: EditorCallbacks) : (TemplateNetworkModel) -> Unit {
    override fun invoke(model: TemplateNetworkModel) {
        callbacks.loadSubTemplate(model.template)
        callbacks.bottomSheetView().hide()
    }
}
