/*
 * Shows templates as cards that each load a preview image, a paid or free badge, a like bar and an
 * optional name and description, and can play a short preview video in place. New data comes in
 * through setData, which patches the list by position and then releases every player.
 * onBindViewHolder fills each card, while callbacks built in onCreateViewHolder map clicks back to
 * items by adapter position. Running previews are kept in videoPlayBacks, capped at
 * maxNumberOfVideosToPlaySimultaneously with the oldest released first. A preview that ends can
 * start the next template that has a video through onRequestViewHolder, and binding or recycling a
 * holder releases any playback that owns its player view.
 */
package app.quaremex.androidbase1.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.utils.GlideApp
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.VideoPlayBack
import app.quaremex.androidbase1.utils.downloadhelper.DownloadHelper
import app.quaremex.androidbase1.utils.downloadhelper.PRDownloadHelper
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.getGlideRequestListener
import app.quaremex.androidbase1.utils.isDestroyed
import app.quaremex.androidbase1.utils.visible

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory

import timber.log.Timber

/**
 * onRequestViewHolder must return the holder currently bound at a position, or null when there is
 * none; autoplay of the next preview only happens when a holder comes back. isSubTemplate picks
 * the shorter play limit and makes every item report the POST view type.
 */
class ExoPlayerAdapter(
    private val context: Context,
    downloadCache: Cache,
    var items: MutableList<TemplateNetworkModel> = mutableListOf(),
    private val layoutOrientation: Int = LinearLayoutManager.VERTICAL,
    private var isSubTemplate: Boolean = false,
    private val isAutoplayNextEnabled: Boolean = true,
    private val isLooped: Boolean = false,
    private val assetResolution: String = "720",
    private val thumbnailResoultion: String = "480",
    private val maxNumberOfVideosToPlaySimultaneously: Int = 2,
    var isLoggedIn: Boolean = false,
    private var onRequestViewHolder: (position: Int) -> GridViewHolder?,
    private var onProBadgeClickListener: () -> Unit,
    private var isTemplateSharingOn: Boolean = false,
    private var onTemplateShared: (Template) -> Unit = {},
    private var onLiked: (TemplateNetworkModel) -> Unit = {},
    private var onItemClick: (templateNetworkModel: TemplateNetworkModel, rootView: View) -> Unit,
) :
    RecyclerView.Adapter<ExoPlayerAdapter.GridViewHolder>() {

    // Holds the position of the last bind that was animated, so a larger position means scrolling
    // forward. It starts at -1, so the first bind at position 0 counts as forward.
    private var lastAnimatedPosition = -1

    companion object {
        private const val TEMPLATE_MS_LENGTH = 8000000L
        private const val SUB_TEMPLATE_MS_LENGTH = 5000000L
        private const val STORY = 1
        private const val POST = 2
    }

    // Finds every child view once and routes its clicks to callbacks. onClick, given at
    // construction, handles taps on the card, while the lateinit callbacks handle the like bar,
    // long press, play button, badge and share icon.
    class GridViewHolder(itemView: View, onClick: ((View, Int) -> Unit)) :
        RecyclerView.ViewHolder(itemView) {

        val image: ImageView = itemView.findViewById(R.id.image)
        val playerView: PlayerView = itemView.findViewById(R.id.player_view)
        val cardViewTemplate: CardView = itemView.findViewById(R.id.card_view_template)
        val itemShimmerViewContainer: ShimmerFrameLayout =
            itemView.findViewById(R.id.item_shimmer_view_container)
        val imageLottieAnimation =
            itemView.findViewById<LottieAnimationView>(R.id.image_loading_lottie)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)
        val proBadge = itemView.findViewById<ImageView>(R.id.pro_badge)
        val freeBadge = itemView.findViewById<CardView>(R.id.free_badge)
        val likeBar = itemView.findViewById<CardView>(R.id.like_bar)
        val likeCount = itemView.findViewById<TextView>(R.id.like_count)
        val likeImg = itemView.findViewById<ImageView>(R.id.like_img)

        val constraintLayout = itemView.findViewById<ConstraintLayout>(R.id.constraint_layout)

        val shareTemplate = itemView.findViewById<ImageView>(R.id.template_share)

        val playTemplate = itemView.findViewById<ImageView>(R.id.template_play)

        val templateName = itemView.findViewById<TextView>(R.id.tv_template_name)
        val templateDesc = itemView.findViewById<TextView>(R.id.tv_template_desc)

        /**
         * onCreateViewHolder assigns all four of these before it returns the holder. Only onLiked
         * is checked with isInitialized before it is called.
         */
        lateinit var videoPlayHandler: (adapterPosition: Int) -> Boolean
        lateinit var onProBadgeClickListener: () -> Unit
        lateinit var onLiked: (adapterPosition: Int) -> Unit
        lateinit var onTemplateShared: (adapterPosition: Int) -> Unit

        init {

            try {
                proBadge.setImageResource(R.drawable.ic_probadge)
            } catch (e: Exception) {
                Timber.w(e)
            }

            likeBar.setOnClickListener {
                // adapterPosition can be -1 while the item is being removed or changed, so each
                // adapter callback checks the range before indexing items.
                if (this::onLiked.isInitialized) onLiked.invoke(adapterPosition)
            }

            constraintLayout.setOnLongClickListener {
                // The handler's Boolean becomes the long-click result, so the press counts as
                // consumed only when a preview is already running or has just started.
                videoPlayHandler.invoke(adapterPosition)
            }

            constraintLayout.setOnClickListener { view ->
                onClick(view, adapterPosition)
            }

            proBadge.setOnClickListener {
                onProBadgeClickListener.invoke()
            }

            shareTemplate.setOnClickListener {
                onTemplateShared.invoke(adapterPosition)
            }

            playTemplate.setOnClickListener {
                videoPlayHandler.invoke(adapterPosition)
            }

            itemShimmerViewContainer.hideShimmer()
        }
    }

    // Starts as true, but the init block below sets it to false, so a new adapter can start
    // previews right away. This declaration must stay above that init block, because Kotlin runs
    // initializers in order.
    private var isVideoPlayBackPaused = true

    init {
        pauseVideoPlayback(false)
    }

    private val videoPlayBacks = mutableListOf<VideoPlayBack>()

    private val applicationContext = context.applicationContext

    private val upstreamFactory =
        DefaultDataSourceFactory(
            context,
            DefaultHttpDataSourceFactory("exoplayer-example"),
        )

    // This limit is passed to VideoPlayBack as _maxTimeToPlay. Sub-template lists get the smaller
    // of the two constants.
    private val maxTimeToPlay =
        if (isSubTemplate) SUB_TEMPLATE_MS_LENGTH else TEMPLATE_MS_LENGTH

    // One ConstraintSet is reused for every bind. clone() overwrites its whole state each time, so
    // no constraint carries over from one holder to the next.
    private val set = ConstraintSet()

    private val dataSourceFactory =
        CacheDataSourceFactory(
            downloadCache,
            upstreamFactory,
        )

    private var downloadHelper: DownloadHelper = PRDownloadHelper.getInstance(context)

    // Calling it with no argument blocks new previews in playPreviewVideo. Playbacks that are
    // already running are not stopped here.
    fun pauseVideoPlayback(pauseState: Boolean = true) {
        isVideoPlayBackPaused = pauseState
    }

    // A null list is ignored. If the current list is empty, it is filled and fully refreshed; if
    // the new list is empty, everything is cleared. Otherwise items are compared position by
    // position, so only changed, added or removed rows are notified.
    fun setData(items: List<TemplateNetworkModel>?) {
        if (items != null) {
            if (this.items.isEmpty()) {
                this.items.clear()
                this.items.addAll(items)
                notifyDataSetChanged()
            } else {
                if (items.isEmpty()) {
                    this.items.clear()
                    notifyDataSetChanged()
                } else {

                    for (i in items.indices) {
                        if (i < this.items.size) {

                            // A row counts as changed when its id, updatedAt, isLiked or tagJoin
                            // differs. Two items with the same id but a new like state still get
                            // rebound.
                            if (this.items[i].template.id != items[i].template.id || this.items[i].template.updatedAt != items[i].template.updatedAt || this.items[i].template.isLiked != items[i].template.isLiked || this.items[i].tagJoin != items[i].tagJoin) {
                                this.items[i] = items[i]
                                notifyItemChanged(i)
                            }
                        } else {
                            this.items.add(i, items[i])
                            notifyItemInserted(i)
                        }
                    }
                    // The range is fixed when the loop starts, so the tail is removed one index at
                    // a time. For example, going from 5 items to 3 removes index 3 twice,
                    // notifying position 3 each time.
                    if (items.size < this.items.size) {
                        for (i in items.size until this.items.size) {
                            this.items.removeAt(items.size)
                            notifyItemRemoved(items.size)
                        }
                    }

                }
            }
            // Every patch path ends here, so any running preview stops even when its row did not
            // change.
            releaseAllPlayers()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(
                R.layout.item_template, parent, false
            )

        // Taps on the card resolve the item at tap time, not at bind time, so a row that moved
        // still reports its current item.
        val holder = GridViewHolder(
            view
        ) { rootView, position ->
            if (position < items.size && position >= 0) {
                val item = items[position]
                onItemClick(item, rootView)
            }
        }

        holder.onLiked = { position ->

            if (position < items.size && position >= 0) {

                val item: TemplateNetworkModel = items[position]
                if (isLoggedIn) {

                    // Flips the like flag and moves the count by one. For example, unliking at 0
                    // likes gives -1, which the next line clamps back to 0.
                    item.template.isLiked = !item.template.isLiked
                    item.template.totalLikes += if (!item.template.isLiked) -1 else 1

                    if (item.template.totalLikes <= 0) item.template.totalLikes = 0
                    onLiked.invoke(item)
                    changeLikedBarChange(holder, item)

                } else {
                    // When logged out, nothing is toggled; the item is only passed to onLiked.
                    onLiked.invoke(item)
                }
            }

        }

        holder.videoPlayHandler = { position ->
            var status: Boolean = false

            if (position < items.size && position >= 0) {

                val item: TemplateNetworkModel = items[position]

                // In dev mode, the template name is shown as a toast before playback is tried.
                if (UserPreference.IsDev.getValue(context, false) as Boolean) {
                    val toast = Toast.makeText(
                        holder.itemView.context,
                        "Template name " + item.template.name,
                        Toast.LENGTH_LONG
                    )
                    toast.show()
                }

                status = playPreviewVideo(
                    holder,
                    template = item.template,
                    position = position
                )
            }
            status
        }

        holder.onProBadgeClickListener = onProBadgeClickListener

        holder.onTemplateShared = { position ->

            if (position < items.size && position >= 0) {

                val item: TemplateNetworkModel = items[position]

                onTemplateShared(item.template)
            }
        }

        return holder
    }


    override fun getItemCount() = items.size

    // Sub-template adapters report POST for every row; otherwise the item's isPost flag decides
    // between POST and STORY.
    override fun getItemViewType(position: Int): Int {
        return if (isSubTemplate || items[position].isPost) {
            POST
        } else {
            STORY
        }
    }

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {

        // A bind can arrive for a position past the end of the list after it shrinks; such binds
        // are logged and skipped.
        if (items.size <= position) {
            Timber.w("Templates rv response size and position aren't consistent displayItems.size = ${items.size} and position is $position")
            return
        }

        val template: TemplateNetworkModel = items[position]

        updateLayoutParams(holder, template)

        // The image at assetResolution is the main request. The one at thumbnailResoultion is
        // loaded as Glide's thumbnail and shown until the main image arrives.
        val imageUrl = template.template.getImageAt(assetResolution)
        val imageLarge = template.template.getImageAt(thumbnailResoultion)

        holder.let { holder ->
            // Started before the request, whose listener stops and hides it once loading ends; an
            // image in the memory cache ends it at once.
            holder.imageLottieAnimation.visible()
            holder.imageLottieAnimation.playAnimation()

            GlideApp.with(holder.itemView.context)
                // Get template image
                .load(imageUrl)
                // Stops and hides the loading animation once loading ends.
                .listener(getGlideRequestListener {
                    holder.imageLottieAnimation.cancelAnimation()
                    holder.imageLottieAnimation.gone()
                })
                // Thumbnail image in case of currently loading.
                .thumbnail(
                    GlideApp.with(holder.itemView.context)
                        .load(imageLarge)
                )
                .into(holder.image)

            // Exactly one of the two badges is shown, chosen by isPaid.
            holder.proBadge?.let { proBadge ->
                proBadge.visibility =
                    if (template.isPaid) View.VISIBLE else View.GONE
            }
            holder.freeBadge?.let { freeBadge ->
                freeBadge.visibility =
                    if (template.isPaid) View.GONE else View.VISIBLE
            }
        }

        holder.cardViewTemplate.setCardBackgroundColor(Color.parseColor("#ffffff"))

        // The player view stays hidden until a preview plays in this holder.
        holder.playerView.gone()

        changeLikedBarChange(holder, template)

        // When sharing is off, the visibility of the name and description is left as the layout
        // set it.
        if (isTemplateSharingOn) {
            holder.templateName.text = template.templateName
            holder.templateDesc.text = template.templateDescription

            holder.templateName.visible()
            holder.templateDesc.visible()
        }

        holder.playTemplate.visible()

        // A recycled holder can still carry the player of an earlier item, so that playback is
        // released before the card is reused.
        releaseHolderFromPlayer(holder)

        // Here you apply the animation when the view is bound
        setAnimation(holder.itemView, position)

    }

    private fun updateLayoutParams(
        holder: GridViewHolder,
        templateNetworkModel: TemplateNetworkModel
    ) {
        // Copies the holder's current constraints first, so changing the card's dimension ratio
        // keeps every other constraint.
        set.clone(holder.constraintLayout)
        set.setDimensionRatio(
            holder.cardViewTemplate.id,
            templateNetworkModel.ratio
        )
        set.applyTo(holder.constraintLayout)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        val animation: Animation = if (position > lastAnimatedPosition) {
            // The new view is scrolling forward
            val resId = if (layoutOrientation == LinearLayoutManager.HORIZONTAL)
                R.anim.item_animation_slide_right
            else
                R.anim.item_animation_rise_up
            AnimationUtils.loadAnimation(viewToAnimate.context, resId)
        } else {
            // The new view is scrolling backward
            val resId = if (layoutOrientation == LinearLayoutManager.HORIZONTAL)
                R.anim.item_animation_slide_left
            else
                R.anim.item_animation_fall_down
            AnimationUtils.loadAnimation(viewToAnimate.context, resId)
        }

        // Halves the animation's duration.
        animation.scaleCurrentDuration(0.5f)
        viewToAnimate.startAnimation(animation)
        lastAnimatedPosition = position
    }

    override fun onViewDetachedFromWindow(holder: GridViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Clears animation when view is detached to avoid recycled view issue
        holder.itemView.clearAnimation()
    }

    private fun changeLikedBarChange(holder: GridViewHolder, template: TemplateNetworkModel) {

        val isTemplateLiked: Boolean = template.template.isLiked
        val likeCardBackgroundColor = ContextCompat.getColor(
            holder.itemView.context,
            if (isTemplateLiked) R.color.like_red else R.color.like_unselect_bg_white
        )
        val likeTextAndImageColor = ContextCompat.getColor(
            holder.itemView.context,
            if (isTemplateLiked) R.color.white else R.color.like_unselect_fg_grey
        )

        holder.likeBar.setCardBackgroundColor(
            likeCardBackgroundColor
        )

        holder.likeCount.setTextColor(
            likeTextAndImageColor
        )

        holder.likeImg.setColorFilter(
            likeTextAndImageColor,
            PorterDuff.Mode.SRC_IN
        )

        // Counts below 50 are hidden: 49 shows no number, while 50 shows "50".
        if (template.template.totalLikes < 50) {
            holder.likeCount.gone()
        } else {
            holder.likeCount.visible()
            holder.likeCount.text = "${template.template.totalLikes}"
        }
    }


    private fun playPreviewVideo(
        holder: GridViewHolder,
        template: Template,
        position: Int
    ): Boolean {

        // While paused, nothing starts and the caller gets false.
        if (isVideoPlayBackPaused) {
            Timber.w("Exoplayer adapter: Trying to play video when video playback is paused")
            return false
        }

        // Playbacks released after a failed download are dropped, so their templates can start again.
        videoPlayBacks.removeAll { it.isReleased }

        // Matching is by template id, so a template already playing in another holder is not
        // started a second time.
        val isExists = videoPlayBacks.any {
            it.template.id == template.id
        }

        return if (isExists) {
            true
        } else {
            // Once the cap is reached, the oldest playback is released first. With a cap of 2,
            // playing A and B and asking for C leaves B and C.
            if (videoPlayBacks.size == maxNumberOfVideosToPlaySimultaneously) {
                videoPlayBacks.removeAt(0).release()
            }
            val videoPlayBackStatus =
                VideoPlayBack.initialize(
                    context = context,
                    _holder = holder,
                    _template = template,
                    _maxTimeToPlay = maxTimeToPlay,
                    isLooped = isLooped,
                    assetResolution = assetResolution,
                    isTemplateSharingOn = isTemplateSharingOn,
                    _position = position,
                    onPlayNext = {
                        if (isAutoplayNextEnabled)
                            nextVideoToPlayLogic(it)
                    })

            // A null result means VideoPlayBack could not start, so nothing is tracked and false
            // is returned.
            if (videoPlayBackStatus != null) {
                videoPlayBacks.add(videoPlayBackStatus)
                true
            } else {
                false
            }

        }
    }

    override fun onViewRecycled(holder: GridViewHolder) {
        releaseHolderFromPlayer(holder)

        val context = holder.itemView.context

        // Glide cannot start requests for a destroyed activity, so clearing is skipped in that
        // case.
        if (!context.isDestroyed()) {
            Glide.with(context).clear(holder.image)
        }

        super.onViewRecycled(holder)
    }

    private fun releaseHolderFromPlayer(holder: GridViewHolder) {
        // Only a playback whose player is the one attached to this holder's view is released;
        // previews in other holders keep playing.
        holder.playerView.player?.let { savedPlayer ->

            // Check if player exists in the VP
            val index = videoPlayBacks.indexOf(videoPlayBacks.find { it.player == savedPlayer })

            if (index > -1) {
                videoPlayBacks.removeAt(index).release()
            }
        }
    }

    private fun nextVideoToPlayLogic(videoPlayBackEnded: VideoPlayBack) {
        // Next Video logic
        var actualNextPosition = videoPlayBackEnded.position + 1

        // After the last item, the search wraps to position 0, but only once.
        if (actualNextPosition == items.size)
            actualNextPosition = 0

        // Moves past items with no video at assetResolution. For example, if the search starts at
        // 0, item 0 has no video and item 1 does, playback goes to 1. If no item from there to the
        // end has a video, the position reaches items.size and nothing plays.
        for (i in actualNextPosition until items.size) {

            val item = items[i].template
            // Skip templates without a video
            if (item.getVideoAt(assetResolution).isEmpty()) {
                actualNextPosition++
                continue
            } else {
                break
            }
        }
        // Release the ended video playback
        val index = videoPlayBacks.indexOf(videoPlayBackEnded)
        // The ended playback is released even if it was already dropped from the list.
        if (index >= 0) videoPlayBacks.removeAt(index)
        videoPlayBackEnded.release()

        // Plays only if the next row's holder is available; a null holder ends the chain.
        if (actualNextPosition < items.size) {

            val holder = onRequestViewHolder(actualNextPosition)

            if (holder != null) {
                playPreviewVideo(
                    holder,
                    template = items[actualNextPosition].template,
                    position = actualNextPosition
                )
            }
        }
    }

    fun releaseAllPlayers() {
        videoPlayBacks.forEach {
            it.release()
        }

        // Removing the list from itself empties it, after every playback has been released above.
        videoPlayBacks.removeAll(videoPlayBacks)
    }
}
