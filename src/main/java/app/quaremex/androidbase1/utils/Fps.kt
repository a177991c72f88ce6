package app.quaremex.androidbase1.utils

import app.quaremex.androidbase1.space.quaremex.dynamic_view.Connector
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVCommand
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicView

/**
 * Output qualities: frame rate and square render size. label is the text in the quality list;
 * showWarning asks the user to confirm before applying.
 */
enum class Fps(
    private val frameRate: Int,
    private val resolution: Int,
    val label: String,
    val isPremium: Boolean,
    val showWarning: Boolean
) {
    Fps30_720(30, 720, "720p 30fps", false, false),
    Fps30_1080(30, 1080, "1080p 30fps", true, false),
    Fps60_720(60, 720, "720p 60fps", true, true),
    Fps60_1080(60, 1080, "1080p 60fps", true, true);

    /**
     * Sends the frame rate and the render resolution ("<width> <height>") to the view.
     */
    fun apply(dynamicView: DynamicView) {
        val connector = Connector.getInstance(dynamicView)
        connector.sendCommand(DVCommand.SetFrameRate, frameRate.toString())
        connector.sendCommand(DVCommand.SetRenderResolution, "$resolution $resolution")
    }
}
