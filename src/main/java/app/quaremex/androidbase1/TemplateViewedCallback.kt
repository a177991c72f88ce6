/*
 * Callback that passes a viewed template's id straight to the editor view model's templateViewed.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.viewmodels.EditorViewModel

internal class TemplateViewedCallback(
    private val model: EditorViewModel
) : (String) -> Unit {
    override fun invoke(templateId: String) {
        model.templateViewed(templateId)
    }
}
