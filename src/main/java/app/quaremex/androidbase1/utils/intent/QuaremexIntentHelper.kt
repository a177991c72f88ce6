/*
 * Concrete share helper that turns attached files into content URIs through the app's FileProvider
 * authority, with a factory for an ACTION_SEND intent.
 */
package app.quaremex.androidbase1.utils.intent

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class QuaremexIntentHelper(context: Context, intent: Intent) :
    IntentHelper(context, intent) {

    /**
     * getUriForFile throws IllegalArgumentException when the file lies outside the paths
     * configured for this authority.
     */
    override fun asFileProviderUri(file: File): Uri = FileProvider.getUriForFile(
        context,
        "app.quaremex.androidbase1.provider",
        file
    )

    companion object {

        fun asSendAction(context: Context): QuaremexIntentHelper =
            QuaremexIntentHelper(context, Intent(Intent.ACTION_SEND))
    }
}
