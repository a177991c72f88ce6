// Stand-in for superadapter-exoplayer's MediaResolver: turns a item's media link into a source for the player.
package com.ravindrabarthwal.superadapter_exoplayer

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.MediaSource

interface MediaResolver {
    /** Prepares [player] with the media of [link] (cached as [fileName]) while [shouldPlayMedia] holds. */
    fun resolveMedia(context: Context, fileName: String, link: String, player: ExoPlayer, shouldPlayMedia: () -> Boolean)

    fun createMediaSourceFromUri(context: Context, uri: Uri): MediaSource
}
