package app.quaremex.androidbase1.views

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

import com.lb.video_trimmer_library.interfaces.VideoTrimmingListener

import java.io.File

import kotlin.concurrent.thread

/**
 * The editor's video trimmer, a plain view that does not cut: once the listener is set it copies
 * the whole video to the destination file on a background thread and hands that file back
 * through the listener on the main thread (onVideoPrepared, onTrimStarted, then
 * onFinishedTrimming, or onErrorWhileViewingVideo when the video cannot be read or written).
 * Nothing is shown, and the maximum duration is not applied.
 */
class VideoTrimmer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var videoUri: Uri? = null
    private var destinationFile: File? = null
    private var listener: VideoTrimmingListener? = null

    fun setVideoURI(uri: Uri) {
        videoUri = uri
    }

    fun setMaxDurationInMs(maxDurationInMs: Int) {
    }

    fun setVideoInformationVisibility(visible: Boolean) {
    }

    /**
     * The result goes next to the app's other media files (external files dir, else files dir),
     * named TrimmedVideo with the source's extension.
     */
    fun autoSetDestinationFile(context: Context) {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val extension = videoUri?.lastPathSegment?.substringAfterLast('.', "mp4") ?: "mp4"
        destinationFile = File(dir, "TrimmedVideo.$extension")
    }

    fun setOnK4LVideoListener(listener: VideoTrimmingListener) {
        this.listener = listener
        startTrimming()
    }

    private fun startTrimming() {
        val source = videoUri ?: return
        val destination = destinationFile ?: File(context.cacheDir, "TrimmedVideo.mp4")
        val listener = listener ?: return
        listener.onVideoPrepared()
        listener.onTrimStarted()
        thread(name = "VideoTrimmer") {
            val copied = try {
                context.contentResolver.openInputStream(source)!!.use { input ->
                    destination.outputStream().use { input.copyTo(it) }
                }
                true
            } catch (e: Exception) {
                destination.delete()
                false
            }
            mainHandler.post {
                if (copied) listener.onFinishedTrimming(Uri.fromFile(destination))
                else listener.onErrorWhileViewingVideo(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
            }
        }
    }
}
