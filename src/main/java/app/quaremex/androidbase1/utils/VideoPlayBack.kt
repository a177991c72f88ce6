/*
 * Ties one ExoPlayer to one grid item and switches the item's player view, image, progress bar,
 * shimmer and play/share buttons as playback loads, starts and stops. initialize reads the
 * template's video address for the chosen resolution, creates a player, puts the item into its
 * loading state and wraps both in a VideoPlayBack whose listener waits for the ready state. Remote
 * addresses are downloaded to a file before the clipped media source is prepared, and other
 * addresses are prepared at once. release restores the item's idle look and frees the player, and
 * the isReleased flag stops late download callbacks from using a freed player.
 */
package app.quaremex.androidbase1.utils

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import app.quaremex.androidbase1.adapters.ExoPlayerAdapter
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.utils.downloadhelper.PRDownloadHelper
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ClippingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import timber.log.Timber

/**
 * Creating an instance adds its listener to the player, so every instance needs release to remove
 * it. onPlayNext receives this instance when playback ends and autoPlayEnabled is true.
 */
data class VideoPlayBack(
    val holder: ExoPlayerAdapter.GridViewHolder,
    val player: ExoPlayer,
    val template: Template,
    val position: Int,
    val maxTimeToPlay: Long,
    val autoPlayEnabled: Boolean = true,
    val isTemplateSharingOn: Boolean = false,
    private val handler: Handler = Handler(),
    val onPlayNext: (VideoPlayBack) -> Unit
) {

    /**
     * Set first in release and checked by both download callbacks in initialize, which do nothing
     * once it is true.
     */
    internal var isReleased = false

    /**
     * Kept in a field so that release removes the same listener object that init added.
     */
    private val listener = createPlayerListener(holder)

    init {
        player.addListener(listener)
    }

    private fun createPlayerListener(holder: ExoPlayerAdapter.GridViewHolder) =
        object : Player.EventListener {

            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        /** do nothing **/
                    }
                    // Only once playback can start does the item swap its still image and shimmer
                    // for the player view. It then shows either the share or the play button,
                    // depending on isTemplateSharingOn.
                    Player.STATE_READY -> {
                        holder.playerView.visible()
                        holder.image.invisible()
                        holder.progressBar.gone()

                        holder.itemShimmerViewContainer.hideShimmer()
                        holder.itemShimmerViewContainer.invisible()

                        // Adjust visibility play/share button
                        if (isTemplateSharingOn) {
                            holder.shareTemplate.visible()
                            holder.playTemplate.gone()
                        } else {
                            holder.shareTemplate.gone()
                            holder.playTemplate.visible()
                        }
                    }
                    // Playback ends at maxTimeToPlay because of the clipping in
                    // createMediaSourceFromUri. With the REPEAT_MODE_ALL that initialize sets for
                    // looped items, the player starts over instead of reaching this state.
                    Player.STATE_ENDED -> {
                        if (autoPlayEnabled) onPlayNext(this@VideoPlayBack)
                    }
                    Player.STATE_IDLE -> { /* Player has been instantiated but no source set */
                    }
                }
            }

            override fun onLoadingChanged(isLoading: Boolean) {
            }

            override fun onPositionDiscontinuity(reason: Int) {
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            }

            override fun onSeekProcessed() {
            }
        }


    /**
     * Clearing pending callbacks first leaves only this call's delayed task, which hides the
     * player view 20 ms after the image is shown. Detaching the view, removing the listener and
     * releasing the player come last.
     */
    fun release() {
        isReleased = true
        handler.removeCallbacksAndMessages(null)
        holder.image.visible()
        handler.postDelayed({
            holder.playerView.gone()
        }, 20)
        holder.progressBar.gone()

        holder.itemShimmerViewContainer.visible()
        holder.itemShimmerViewContainer.hideShimmer()


        holder.playTemplate.visible()
        holder.shareTemplate.gone()

        holder.playerView.setPlayer(null)
        player.removeListener(listener)
        player.release()
    }


    companion object {
        fun initialize(
            context: Context,
            _holder: ExoPlayerAdapter.GridViewHolder,
            _template: Template,
            _position: Int,
            _maxTimeToPlay: Long,
            isLooped: Boolean = false,
            assetResolution: String = "720",
            isTemplateSharingOn: Boolean = false,
            onPlayNext: (VideoPlayBack) -> Unit
        ): VideoPlayBack? {

            // An empty address for this resolution makes initialize return null before any player
            // is created.
            val videoUrl = _template.getVideoAt(assetResolution)
            if (videoUrl == "") return null

            val filename = _template.getVideoFileName(assetResolution)
            // If createPlayer gives null, the ?. chain below makes initialize return null as well.
            val player =  createPlayer(context)

            return player?.apply {
                playWhenReady = true
                _holder.playerView.player = this
                _holder.playerView.setShutterBackgroundColor(Color.TRANSPARENT)
                _holder.progressBar.visible()
                // Add shimmer loading here
                _holder.itemShimmerViewContainer.visible()
                _holder.itemShimmerViewContainer.showShimmer(true)


                _holder.playTemplate.gone()
                _holder.shareTemplate.gone()

                repeatMode = if (isLooped) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
            }?.let { newPlayer ->
                val videoPlayBack = VideoPlayBack(
                    holder = _holder,
                    player = newPlayer,
                    template = _template,
                    position = _position,
                    maxTimeToPlay = _maxTimeToPlay,
                    isTemplateSharingOn = isTemplateSharingOn,
                    onPlayNext = onPlayNext
                )

                // An address that starts with http, in any letter case, is first downloaded to
                // filename. The success callback receives the local file and prepares it. If the
                // download fails, the playback is released.
                if (videoUrl.startsWith("http", ignoreCase = true)) {
                    PRDownloadHelper.getInstance(context.applicationContext).get(
                        videoUrl,
                        filename,
                        {
                            if (!videoPlayBack.isReleased) {
                                val url = Uri.fromFile(it)
                                createMediaSourceFromUri(url, newPlayer, _maxTimeToPlay)
                            }
                        },
                        {
                            // A failed download ends this playback, so the item shows its image
                            // and buttons again.
                            if (!videoPlayBack.isReleased) videoPlayBack.release()
                        }
                    )
                } else {
                    // Any other address is parsed as it is and prepared right away. Reading goes
                    // through a FileDataSource, so this address must point to a local file.
                    val url = Uri.parse(videoUrl)
                    createMediaSourceFromUri(url, newPlayer, _maxTimeToPlay)
                }
                // For remote addresses, this is returned before the download finishes, while the
                // item still shows its loading state.
                videoPlayBack
            }
        }

        /**
         * Plays the uri from its start up to _maxTimeToPlay. ClippingMediaSource reads that value
         * as microseconds.
         */
        private fun createMediaSourceFromUri(
            uri: Uri,
            newPlayer: ExoPlayer,
            _maxTimeToPlay: Long
        ) {
            val dataSpec = DataSpec(uri)
            val fileDataSource = FileDataSource()
            // This test open only logs a failure, such as a missing file. The error is not
            // rethrown, so preparation still goes ahead.
            try {
                fileDataSource.open(dataSpec)
                fileDataSource.close()
            } catch (e: Exception) {
                Timber.w(e)
            }

            // The factory returns this same FileDataSource every time it is asked for one.
            val factory = DataSource.Factory { fileDataSource }
            val mediaSource =
                ProgressiveMediaSource.Factory(factory).createMediaSource(uri)
            // The flags reset the position to the start of the clip but keep the rest of the
            // player's state.
            newPlayer.prepare(
                ClippingMediaSource(
                    mediaSource,
                    _maxTimeToPlay
                ), true, false
            )
        }
    }

}
