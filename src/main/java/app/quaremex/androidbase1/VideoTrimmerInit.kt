package app.quaremex.androidbase1

import android.net.Uri
import android.os.Handler
import android.view.View

import app.quaremex.androidbase1.space.quaremex.dynamic_view.Connector
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewProject
import app.quaremex.androidbase1.utils.editor.bottomsheet.BottomSheetView
import app.quaremex.androidbase1.views.VideoTrimmer

import com.lb.video_trimmer_library.interfaces.VideoTrimmingListener

import java.io.File

internal class VideoTrimmerInit(
    private val activity: EditorActivity,
    private val path: String,
    private val extension: String?
) : (View) -> Unit {
    override operator fun invoke(trimmerLayout: View) {
        trimmerLayout.visibility = View.VISIBLE

        val videoTrimmer = trimmerLayout.findViewById<VideoTrimmer>(R.id.video_trimmer)

        // path is the saved video's local:// project path; the trimmer reads the file it names.
        val uri = Uri.fromFile(File(activity.mUnityPlayer!!.project.path, path.removePrefix("${DynamicViewProject.LOCAL_BASE_NAME}://")))
        videoTrimmer.setVideoURI(uri)
        // 5 * 6 * 1000 = 30,000 ms, so the limit is 30 seconds.
        videoTrimmer.setMaxDurationInMs(5 * 6 * 1000)
        videoTrimmer.autoSetDestinationFile(activity)
        videoTrimmer.setVideoInformationVisibility(true)

        // Only the finished and error callbacks do anything; the prepare and start callbacks are
        // empty.
        videoTrimmer.setOnK4LVideoListener(object : VideoTrimmingListener {
            override fun onVideoPrepared() {
            }

            override fun onTrimStarted() {
            }

            // A null uri means there is no output, so the sheet is hidden and no property is set.
            override fun onFinishedTrimming(uri: Uri?) {
                if (uri != null) {
                    // This local path shadows the constructor's path and names the trimmed output
                    // file.
                    val path = uri.path
                    val oldFile = File(path!!)
                    // The target always uses the fixed base name TempMediaFile.0 with the
                    // constructor's extension, so each trim takes the same name for a given
                    // extension.
                    val newFile = File(activity.getExternalFilesDir(null), "TempMediaFile.0.$extension")

                    // If renameTo returns false, no property is set and the sheet stays open.
                    if (oldFile.renameTo(newFile)) {
                        Connector.getInstance(activity.mUnityPlayer!!).setProperty(DVProperty.Image, newFile.path)

                        activity.runOnUiThread {
                            val handler = Handler()

                            handler.postDelayed({ }, 1000)
                        }

                        activity.findViewById<BottomSheetView>(R.id.bottom_sheet_view).hide()
                    }
                } else {
                    activity.findViewById<BottomSheetView>(R.id.bottom_sheet_view).hide()
                }
            }

            override fun onErrorWhileViewingVideo(what: Int, extra: Int) {
                activity.quaremexApp.logger.e("Error while trying to trim video: onErrorWhileViewingVideo, what: $what, extra: $extra, path: $path")

                // Falls back to the untrimmed source, so the Image property is still set when
                // trimming is not possible.
                Connector.getInstance(activity.mUnityPlayer!!).setProperty(DVProperty.Image, path)
                activity.findViewById<BottomSheetView>(R.id.bottom_sheet_view).hide()
            }
        })
    }
}
