/*
 * Shows one onboarding page: a colored title, a message, either a looping raw-resource video or a
 * static image, and an optional call-to-action card that runs a supplied callback. onViewCreated
 * starts video through playVideo, which creates the player lazily. onStop stops it and sets
 * isVideoStopped, onResume replays when that flag is set, and onDestroyView and onDestroy release
 * it.
 */
package app.quaremex.androidbase1.fragments.onboard

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.createPlayer
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.RawResourceDataSource

class OnboardItemFragment(
    private val layoutId: Int = R.layout.fragment_onboard_item_video,
    private val title: String = "",
    private val message: String = "",
    private val color: String = "#ffffff",
    private val resource: Int = R.drawable.onboarding_share_stories,
    private val hasVideo: Boolean = false,
    private val isCtaEnabled: Boolean = false,
    private val ctaText: String = "",
    private val ctaCallback: () -> Unit = {},
) : Fragment() {

    // Set by onStop and cleared at the end of playVideo; while it is set, onViewCreated skips
    // autoplay and onResume restarts playback.
    private var isVideoStopped = false
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.title)?.apply {
            text = title
            // Color.parseColor throws IllegalArgumentException for a malformed string, such as
            // "ffffff" without the leading hash.
            setTextColor(Color.parseColor(color))
        }
        view.findViewById<TextView>(com.zendesk.sdk.R.id.message)?.apply {
            text = message
        }
        // Only the matching widget is filled: video pages treat resource as a raw video and image
        // pages as a drawable, so the resource type must fit hasVideo.
        if (hasVideo) {
            if (!isVideoStopped) {
                view.findViewById<PlayerView>(R.id.player_view)?.let { videoView ->
                    videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    playVideo(videoView.context, videoView, resource)
                }
            }
        } else {
            view.findViewById<ImageView>(com.zendesk.sdk.R.id.image)?.setImageResource(resource)
        }
        if (isCtaEnabled) {
            view.findViewById<androidx.cardview.widget.CardView>(R.id.ctaButton)?.apply {
                setOnClickListener { ctaCallback.invoke() }
                visible()
            }
            view.findViewById<TextView>(R.id.ctaText)?.text = ctaText
        }
    }

    private fun playVideo(context: Context, onboardPlayerView: PlayerView, resourceId: Int) {
        // The player is reused across calls and is recreated only after releaseVideo has cleared
        // it.
        if (player == null) {
            player = createPlayer(context)
        }
        playerView = onboardPlayerView.apply {
            setKeepContentOnPlayerReset(true)
            setShutterBackgroundColor(Color.WHITE)
            setPlayer(this@OnboardItemFragment.player)
        }

        val uri = RawResourceDataSource.buildRawResourceUri(resourceId)
        // Create a data spec pointing to the raw resource
        val dataSpec = DataSpec(uri)
        val rawResourceDataSource = RawResourceDataSource(context)
        // Opening the source fills its uri, which the !! two lines below depends on; the factory
        // then hands back this one opened instance.
        rawResourceDataSource.open(dataSpec)
        val factory = DataSource.Factory { rawResourceDataSource }
        val mediaSource = ProgressiveMediaSource.Factory(factory).createMediaSource(rawResourceDataSource.uri!!)
        player!!.apply {
            playWhenReady = true
            // Repeat-one loops the clip until it is stopped or released.
            repeatMode = Player.REPEAT_MODE_ONE
            prepare(mediaSource)
        }

        // The player view is made visible only after a 550 ms delay.
        Handler().postDelayed({ onboardPlayerView.visible() }, 550)
        isVideoStopped = false
    }

    private fun releaseVideo() {
        playerView?.setPlayer(null)
        playerView?.gone()
        playerView = null

        player?.release()
        player = null
    }

    override fun onStop() {
        super.onStop()
        // Because isVisible is checked, a page that is not shown when it stops leaves
        // isVideoStopped unchanged and is not replayed by onResume.
        if (hasVideo && isVisible) {
            player?.stop()
            isVideoStopped = true
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasVideo && isVisible && isVideoStopped) view?.findViewById<PlayerView>(R.id.player_view)?.let {
            playVideo(it.context, it, resource)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is released together with the view it was bound to; a later view creates a
        // new one through playVideo.
        if (hasVideo) {
            releaseVideo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (hasVideo && isVisible) {
            releaseVideo()
        }
    }
}
