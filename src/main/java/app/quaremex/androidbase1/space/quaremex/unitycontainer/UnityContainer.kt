/*
 * Wraps a DLUnityView in a card and stacks a touch-blocking view, a shimmer, a preview image and a
 * video player with it in one inflated layout. hide() fades the Unity view out and shows the
 * shimmer and preview. show() reverses this only when the container is hidden, nothing is being
 * shared and the player is not blocked. showImage and play remember the last image path or URI, so
 * onResume can restore them after 100 ms when the callbacks allow media. onStop cancels pending
 * restores, releases the ExoPlayer and hides. attach stores the callbacks and creates a
 * LifecycleHandler for this container and the given lifecycle.
 */
package app.quaremex.androidbase1.space.quaremex.unitycontainer

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.unity.DLUnityView
import app.quaremex.androidbase1.utils.createPlayer
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.utils.lifecycle.LifecycleActionHandler
import app.quaremex.androidbase1.utils.lifecycle.LifecycleHandler

import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import kotlin.math.abs
import kotlin.math.min

class UnityContainer : ConstraintLayout, LifecycleActionHandler {

    //#region Views
    private val unityView: CardView
    /**
     * Its empty click listener makes it clickable, so it consumes taps while it is visible.
     */
    private val blockView: View

    private val shimmer: ShimmerFrameLayout
    private val imageView: AppCompatImageView
    private val playerView: PlayerView
    //#endregion

    private var unityPlayer: DLUnityView? = null

    /**
     * Stays null until attach. Until then, hide() loads no preview and onResume always resets.
     */
    private var containerCallbacks: ContainerCallbacks? = null

    /**
     * Takes the looper of the thread that builds the view. onStop clears everything posted to it.
     */
    private val replayHandler = Handler()

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.layout_unity_container, this, true)

        unityView = findViewById(R.id.uc_unity_view)

        blockView = findViewById(R.id.uc_block_view)

        shimmer = findViewById(R.id.uc_shimmer)
        imageView = findViewById(R.id.uc_image_view)
        playerView = findViewById(R.id.uc_player_view)

        blockView.setOnClickListener {
            // disable touch
        }

        // Starts hidden, so isHidden becomes true. Callbacks are not attached yet, so no preview
        // image loads here.
        hide()
    }

    fun attach(lifecycle: Lifecycle, containerCallbacks: ContainerCallbacks) {
        this.containerCallbacks = containerCallbacks
        // The LifecycleHandler is built from this container and the lifecycle, and no reference to
        // it is kept here.
        LifecycleHandler(this, lifecycle)
    }

    fun linkWithUnityPlayer(mUnityPlayer: DLUnityView?) {
        unityPlayer = mUnityPlayer
        unityView.addView(mUnityPlayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * The default is 9/16, about 0.5625. A ratio within 0.01 of 1 gives "H,1:1". Every other
     * value, the default included, gives "W,9:16", so only square and 9:16 are told apart.
     */
    fun resize(aspectRatio: Float = 1 / 1.77777777778f) {
        var ratio = "W,9:16"
        if (abs(aspectRatio - 1.0f) < 0.01f) {
            ratio = "H,1:1"
        }

        val constraintSet = ConstraintSet()

        // The parent is cast to ConstraintLayout. The same ratio goes on all five views so the
        // overlays keep the Unity view's size.
        val parent = unityView.parent as ConstraintLayout
        constraintSet.clone(parent)

        constraintSet.setDimensionRatio(R.id.uc_unity_view, ratio)
        constraintSet.setDimensionRatio(R.id.uc_block_view, ratio)
        constraintSet.setDimensionRatio(R.id.uc_shimmer, ratio)
        constraintSet.setDimensionRatio(R.id.uc_image_view, ratio)
        constraintSet.setDimensionRatio(R.id.uc_player_view, ratio)

        constraintSet.applyTo(parent)
    }

    fun updateCurrentProjectPreviewImage(imagePath: String?) {
        // The image loads only when the player reports a blocked state. Otherwise, or when the
        // path is null, the drawable is cleared and visibility is left as it was.
        val blocked = unityPlayer?.state?.blockedState ?: false
        if (!blocked) {
            imageView.setImageDrawable(null)
        } else {
            if (imagePath == null) {
                imageView.setImageDrawable(null)
            } else {
                showUpdatedImageView(imagePath)
                imageView.visible()
            }
        }
    }

    private fun showUpdatedImageView(path: String) {
        Glide.with(context)
            .load(path)
            .into(imageView)
    }

    /**
     * Guards hide() and show(), so repeated calls do nothing.
     */
    private var isHidden = false
    fun hide() {
        if (isHidden) return
        // Alpha 0 keeps the Unity view in the layout while it is invisible, which gone would not
        // do.
        unityView.alpha = 0f
        blockView.visible()
        shimmer.visible()
        imageView.visible()
        shimmer.showShimmer(true)

        // If the callbacks are null or return null, the image view keeps whatever it already
        // shows.
        containerCallbacks?.currentProjectPreviewImage()?.let {
            showUpdatedImageView(it)
        }

        isHidden = true
    }

    fun show() {
        if (!isHidden) return
        // While a render image or video is shared, show() is ignored. recycleAndReset clears the
        // flag before calling show().
        if (isSharingEnabled) return
        val blocked = unityPlayer?.state?.blockedState ?: false
        if (blocked) return
        unityView.alpha = 1f

        blockView.gone()
        imageView.gone()
        shimmer.hideShimmer()
        shimmer.gone()

        isHidden = false
    }

    private var player: ExoPlayer? = null

    /**
     * Releases the player and hides the player, block and image views. It leaves isHidden, the
     * shimmer and the remembered path and URI untouched, so onResume can restore them.
     */
    private fun recycle() {
        player?.release()
        player = null
        playerView.player = null
        imageView.setImageDrawable(null)

        playerView.gone()
        blockView.gone()
        imageView.gone()
    }

    private var isSharingEnabled = false
    private var lastRenderImagePath: String? = null
    private var lastPlayedUri: Uri? = null

    /**
     * Clears the sharing flag first, so the show() below is not stopped by it.
     */
    fun recycleAndReset() {
        recycle()
        isSharingEnabled = false
        lastRenderImagePath = null
        lastPlayedUri = null

        show()
    }

    fun showImage(renderImagePath: String) {
        lastRenderImagePath = renderImagePath
        showRenderImage()
    }

    private fun showRenderImage() {
        isSharingEnabled = true

        // The shimmer stays visible but stops animating while the image is shown.
        shimmer.hideShimmer()
        shimmer.visible()

        lastRenderImagePath?.let {
            showUpdatedImageView(it)
        }
        imageView.visible()
        blockView.visible()
    }

    fun play(uri: Uri) {
        lastPlayedUri = uri
        playMedia()
    }

    private fun playMedia() {
        // Releases any earlier player before a new one is created.
        recycle()
        isSharingEnabled = true
        playerView.visible()

        playerView.setKeepContentOnPlayerReset(true)
        playerView.setShutterBackgroundColor(Color.WHITE)

        player = createPlayer(context)
        playerView.player = player

        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "mouveapp"))

        val videoSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(lastPlayedUri!!)
        player!!.prepare(videoSource)
        playerView.hideController()
        // The clip loops, and playWhenReady starts it once it is prepared.
        player!!.repeatMode = Player.REPEAT_MODE_ALL
        player!!.playWhenReady = true
    }

    override fun onStart() {

    }

    /**
     * With no callbacks, or callbacks that disallow media, everything is reset and shown.
     * Otherwise at most one stored item is replayed.
     */
    override fun onResume() {
        val callback = containerCallbacks
        if (callback != null && callback.shouldPlayMedia()) {
            when {
                // A stored video takes priority over a stored image. Both replay after 100 ms on
                // this thread's looper, unless onStop comes first.
                lastPlayedUri != null -> replayHandler.postDelayed({
                    playMedia()
                }, 100)
                lastRenderImagePath != null -> replayHandler.postDelayed({
                    showRenderImage()
                }, 100)
            }
        } else {
            recycleAndReset()
        }
    }

    /**
     * This calls when the fragment is fully invisible to user but still not killed.
     * So we need to free up resources.
     */
    override fun onStop() {
        // A null token removes every pending replay, so none fires after the resources are freed.
        replayHandler.removeCallbacksAndMessages(null)
        recycle()
        hide()
    }

    override fun onPause() {

    }

    override fun onDestroy() {
        // Drops the remembered media and shows the Unity view again.
        recycleAndReset()
    }

    fun setBottomMargin(margin: Int, maxMargin: Int? = null) {
        // With maxMargin null, the limit is half the current height. For example, height 800 and
        // margin 500 give a bottom margin of 400. The cast throws if the layout params are not
        // MarginLayoutParams.
        val marginLimit = maxMargin ?: height / 2
        val layoutParams = layoutParams as MarginLayoutParams
        layoutParams.setMargins(
            layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
            min(margin, marginLimit)
        )
        this.layoutParams = layoutParams
    }
}
