/*
 * Removes the watermark through the connector only in premium mode. Otherwise it shows the
 * subscription prompt tagged "remove_watermark_control", with the message text resolved from the
 * app object rather than the editor context.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVCommand
import app.quaremex.androidbase1.utils.QuaremexConfiguration.Companion.getString
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal object removeWatermarkAction : (EditorCallbacks) -> Unit {
    override fun invoke(callbacks: EditorCallbacks) {
        if (callbacks.quaremexApp().isPremiumMode()) {
            callbacks.connector().sendCommand(DVCommand.RemoveWatermark)
        } else {
            val premiumMessage = R.string.premium_subscription_template_message.getString(callbacks.quaremexApp())
            callbacks.showPremium(premiumMessage, "remove_watermark_control")
        }
    }
}
