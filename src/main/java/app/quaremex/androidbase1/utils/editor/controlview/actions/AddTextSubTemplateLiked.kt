/*
 * Handles a template being liked by passing the model to the editor callbacks' onTemplateLiked and
 * returning that call's String result unchanged.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal class AddTextSubTemplateLiked(private val callbacks: EditorCallbacks) : (TemplateNetworkModel) -> String {
    override fun invoke(model: TemplateNetworkModel): String {
        return callbacks.onTemplateLiked(model)
    }
}
