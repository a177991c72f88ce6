// Stand-in for AndroidDeveloperLB VideoTrimmer's VideoTrimmingListener (JitPack only).
package com.lb.video_trimmer_library.interfaces

import android.net.Uri

interface VideoTrimmingListener {
    fun onVideoPrepared()
    fun onTrimStarted()
    fun onFinishedTrimming(uri: Uri?)
    fun onErrorWhileViewingVideo(what: Int, extra: Int)
}
