/*
 * Carries out the download step of DownloadHelper with the PRDownloader library, with instances
 * exposed through a SingletonHolder companion. The library is set up with its database enabled
 * when an instance is built. downloadFile writes into the shared download folder under the given
 * file name. After the download completes, it looks the file up in the cache again before
 * reporting success.
 */
package app.quaremex.androidbase1.utils.downloadhelper

import android.content.Context
import app.quaremex.androidbase1.utils.SingletonHolder
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import java.io.File
import timber.log.Timber

class PRDownloadHelper private constructor(context: Context) : DownloadHelper(context) {

    companion object : SingletonHolder<DownloadHelper, Context>(::PRDownloadHelper)

    /**
     * Runs in the constructor, so setup finishes before any downloadFile call on this instance.
     */
    init {
        PRDownloader.initialize(
            context,
            PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(true)
                .build()
        )
    }

    override fun downloadFile(
        url: String,
        fileName: String,
        onDownloadComplete: (File) -> Unit,
        onDownloadError: (String) -> Unit
    ) {
        PRDownloader.download(url, getSafeDownloadPath(), fileName)
            .build()
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    // Success is reported only if the file exists at the expected path; otherwise
                    // the completion is turned into an error.
                    getFileFromCache(fileName)?.let {
                        onDownloadComplete(it)
                    } ?: run {
                        Timber.w("Downloaded file not found.")
                        onDownloadError("Downloaded file not found.")
                    }
                }

                override fun onError(error: Error?) {
                    Timber.w(error?.serverErrorMessage)
                    // Falls back to a generic message when the error or its server message is
                    // null.
                    onDownloadError(error?.serverErrorMessage ?: "Error while downloading.")
                }
            })
    }
}
