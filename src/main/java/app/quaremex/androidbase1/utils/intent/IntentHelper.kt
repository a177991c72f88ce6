/*
 * Builds an Android intent through chained calls that each edit the wrapped intent or a setting
 * and return the same helper, then launches it. share goes straight to the chosen package when one
 * was set, and otherwise wraps the intent in a system chooser. open always launches directly.
 * Every launch first asks the package manager for a matching activity and, when none exists,
 * passes a message to the error listener instead of starting anything.
 */
package app.quaremex.androidbase1.utils.intent

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

abstract class IntentHelper(
    protected val context: Context,
    private val intent: Intent
) {

    private var platformToShare: String? = null
    private var chooserTitle = "Share"
    /**
     * A no-op until listenError replaces it.
     */
    private var errorListener = { _: String -> }
    private var _errorMessage = ""

    fun onPlatform(
        platform: String?
    ): IntentHelper {
        platformToShare = platform
        // A null platform clears any package restriction.
        intent.setPackage(platform)
        return this
    }

    fun asType(
        type: String
    ): IntentHelper {
        intent.type = type
        return this
    }

    fun asText(): IntentHelper = asType("text/*")

    fun asPlainText(): IntentHelper = asType("text/plain")

    fun asVideo(): IntentHelper = asType("video/*")

    fun asMp4(): IntentHelper = asType("video/mp4")

    fun asImage(): IntentHelper = asType("image/*")

    fun asJpeg(): IntentHelper = asType("image/jpeg")

    fun asPng(): IntentHelper = asType("image/png")

    fun includeFile(file: File): IntentHelper {
        intent.putExtra(Intent.EXTRA_STREAM, asFileProviderUri(file))
        return this
    }

    fun withExtraText(text: String): IntentHelper {
        intent.putExtra(Intent.EXTRA_TEXT, text)
        return this
    }

    fun withChooserTitle(title: String): IntentHelper {
        chooserTitle = title
        return this
    }

    fun withChooserTitle(title: Int): IntentHelper {
        chooserTitle = context.getString(title)
        return this
    }

    fun listenError(onError: (String) -> Unit): IntentHelper {
        errorListener = onError
        return this
    }

    fun share() {
        if (platformToShare != null) openExplicit(intent)
        else openChooser()
    }

    fun open() {
        openExplicit(intent)
    }

    private fun openChooser() {
        val shareIntent = Intent.createChooser(intent, chooserTitle)
        openExplicit(shareIntent)
    }

    private fun openExplicit(intent: Intent) {
        // A null result means no installed activity can handle the intent.
        val resolvedActivity = context.packageManager.resolveActivity(intent, 0)
        if (resolvedActivity != null) context.startActivity(intent)
        else errorListener(getErrorMessage())
    }

    private fun getErrorMessage(): String {
        return when {
            // A message from setErrorMessage wins. An empty package string falls to the no-apps
            // text, even though share took the direct path for it.
            _errorMessage.isNotEmpty() -> _errorMessage
            platformToShare.isNullOrEmpty() -> "There are no apps to share on."
            else -> "Unable to find the app with package: $platformToShare"
        }
    }

    protected abstract fun asFileProviderUri(file: File): Uri

    fun setErrorMessage(error: String) {
        this._errorMessage = error
    }

}
