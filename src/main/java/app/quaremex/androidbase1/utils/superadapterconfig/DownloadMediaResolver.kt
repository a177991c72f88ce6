/*
 * Prepares an ExoPlayer with a clipped, file-backed source for each media link. Links starting
 * with http or https, in any case, are fetched through the download helper and played from the
 * local file once its callback fires. Other links are parsed and played directly. Either way
 * createMediaSourceFromUri builds the source, reading through a FileDataSource and ending playback
 * at maxTimeToPlay.
 */
package app.quaremex.androidbase1.utils.superadapterconfig

import android.content.Context
import android.net.Uri
import app.quaremex.androidbase1.utils.downloadhelper.DownloadHelper
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import com.ravindrabarthwal.superadapter_exoplayer.MediaResolver
import timber.log.Timber

class DownloadMediaResolver(private val maxTimeToPlay: Long, private val downloadHelper: DownloadHelper) :
    MediaResolver {

    override fun createMediaSourceFromUri(context: Context, uri: Uri): MediaSource {
        val dataSpec = DataSpec(uri)
        val fileDataSource = FileDataSource()
        // Opening and closing once only probes the file. A failure is logged and the source is
        // still built.
        try {
            fileDataSource.open(dataSpec)
            fileDataSource.close()
        } catch (ex: Exception) {
            Timber.w(ex)
        }
        var mediaSource: MediaSource = fileDataSource
            .let {
                // The factory hands back the same FileDataSource instance on every call.
                val factory = object : DataSource.Factory {
                    override fun createDataSource(): DataSource {
                        return it
                    }
                }
                ProgressiveMediaSource.Factory(factory).createMediaSource(uri)
            }
        // ClippingMediaSource takes this value as the end position in microseconds, so 5_000_000
        // plays the first five seconds.
        mediaSource = ClippingMediaSource(mediaSource, maxTimeToPlay)
        return mediaSource
    }

    override fun resolveMedia(
        context: Context,
        fileName: String,
        link: String,
        player: ExoPlayer,
        shouldPlayMedia: () -> Boolean
    ) {
        if (link.startsWith("http", ignoreCase = true)) {
            downloadHelper.get(
                link,
                fileName,
                {
                    // Checked after the download finishes, so the player is prepared only if the
                    // caller still wants playback.
                    if (shouldPlayMedia()) {
                        val playerUri = Uri.fromFile(it)
                        val modifiedMediaSource = createMediaSourceFromUri(context, playerUri)
                        // The arguments reset the position to the start but keep the player state.
                        player.prepare(modifiedMediaSource, true, false)
                    }
                },
                {}
            )
        } else {
            val playerUri = Uri.parse(link)
            val modifiedMediaSource = createMediaSourceFromUri(context, playerUri)
            player.prepare(modifiedMediaSource, true, false)
        }
    }
}
