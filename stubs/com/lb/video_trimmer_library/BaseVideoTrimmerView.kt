// Stand-in for AndroidDeveloperLB VideoTrimmer's BaseVideoTrimmerView (JitPack only): a plain view that takes
// the video, the limit and the listener; it shows nothing and never trims (the listener is never called).
package com.lb.video_trimmer_library

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import com.lb.video_trimmer_library.interfaces.VideoTrimmingListener

open class BaseVideoTrimmerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun setVideoURI(videoURI: Uri) {}

    fun setMaxDurationInMs(maxDurationInMs: Int) {}

    fun setVideoInformationVisibility(visible: Boolean) {}

    fun setOnK4LVideoListener(onK4LVideoListener: VideoTrimmingListener) {}
}
