package app.quaremex.androidbase1

import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.space.quaremex.unitycontainer.UnityContainer
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.editor.controlview.base.EditorControlsView

internal class InitProjectCallback(private val activity: EditorActivity, private val templateModel: TemplateNetworkModel) : (TemplateNetworkModel) -> Unit {
    override operator fun invoke(loadedTemplate: TemplateNetworkModel) {
        // Posted to the UI thread because every step below changes views.
        activity.runOnUiThread {
            // The ids come from the constructor's templateModel, while the ratio, watermark button
            // and saved id use loadedTemplate.
            val baseTemplateId = templateModel.template.baseTemplateId
            val jsonId = templateModel.template.jsonId
            // Template JSON is requested only when jsonId is present.
            if (jsonId != null) activity.viewModel.getTemplateJson(jsonId)

            // show/hide remove watermark button
            activity.updateRemoveWatermarkBtn(loadedTemplate)

            // Post templates use factor 1; all others use 9/16 = 0.5625.
            val factor = if (loadedTemplate.isPost) 1f else 9f / 16f

            // set unity container aspect ratio
            activity.findViewById<UnityContainer>(R.id.unityContainer).resize(factor)

            // hide editor control bar
            activity.findViewById<EditorControlsView>(R.id.editor_control).hide()

            // show premium template dialog
            activity.showPremiumTemplateDialog(baseTemplateId)

            // check if remove watermark needs to be shown
            activity.checkRemoveWatermarkFromUserModel(baseTemplateId)

            // remove intent template
            activity.intent.removeExtra("INTENT_TEMPLATE")

            // set last loaded template id
            UserPreference.LastLoadedTemplateId.setValue(activity, loadedTemplate.template.id)
        }
    }
}
