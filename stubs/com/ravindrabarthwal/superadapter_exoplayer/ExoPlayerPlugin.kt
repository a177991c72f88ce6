// Stand-in for superadapter-exoplayer's ExoPlayerPlugin, over the served ExoPlayer 2.14: plays items' videos in
// their PlayerViews, at most maxConnectionCount at a time (the oldest playback is released to make room).
package com.ravindrabarthwal.superadapter_exoplayer

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperPlugin

class ExoPlayerPlugin(private val mediaResolver: MediaResolver, private val maxConnectionCount: Int = 2) : SuperPlugin {

    private class Playback(val view: PlayerView, val id: Any, val player: SimpleExoPlayer, val onRelease: () -> Unit)

    private val playbacks = mutableListOf<Playback>()

    /** While true nothing starts; setting it releases the running playbacks. */
    var appOnBackground: Boolean = false
        set(value) {
            field = value
            if (value) playbacks.toList().forEach { release(it) }
        }

    /**
     * Plays [link] in [playerView] and returns the player (the running one for the same view and id), or null in
     * the background. [onPlaybackStateChange] gets (playWhenReady, Player.STATE_*); [onReleaseCallback] runs on
     * release.
     */
    fun play(
        playerView: PlayerView,
        playbackId: Any,
        position: Int,
        fileName: String,
        link: String,
        onPlaybackStateChange: (Boolean, Int) -> Unit,
        onReleaseCallback: () -> Unit
    ): Player? {
        if (appOnBackground) return null
        playbacks.firstOrNull { it.view === playerView && it.id == playbackId }?.let { return it.player }
        reset(playerView)
        while (playbacks.isNotEmpty() && playbacks.size >= maxConnectionCount) release(playbacks.first())

        val player = SimpleExoPlayer.Builder(playerView.context).build()
        val playback = Playback(playerView, playbackId, player, onReleaseCallback)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) = onPlaybackStateChange(player.playWhenReady, state)
        })
        player.playWhenReady = true
        playerView.player = player
        playbacks.add(playback)
        mediaResolver.resolveMedia(playerView.context, fileName, link, player) { !appOnBackground && playback in playbacks }
        return player
    }

    fun reset(playerView: PlayerView) {
        playbacks.filter { it.view === playerView }.forEach { release(it) }
    }

    override fun apply(superAdapter: SuperAdapter<*, *>) {}

    override fun recycle(superAdapter: SuperAdapter<*, *>) {
        playbacks.toList().forEach { release(it) }
    }

    private fun release(playback: Playback) {
        if (!playbacks.remove(playback)) return
        if (playback.view.player === playback.player) playback.view.player = null
        playback.player.release()
        playback.onRelease()
    }
}
