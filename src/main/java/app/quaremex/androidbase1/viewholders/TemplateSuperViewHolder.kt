/*
 * A RecyclerView view holder that shows one template card. The card has a still image with a
 * thumbnail, a paid or free badge and a like bar, and it can swap the image for a looping video.
 * Clicks go to the adapter's ClickListenerPlugin and playback goes to its ExoPlayerPlugin. Asset
 * resolutions and the sharing flag come from a ConfigurationPlugin, or from a default
 * TemplateConfiguration when none exists. bind stores the model that onClick and play read, so
 * both do nothing before bind. detached and recycled clear that model and reset the player view
 * through the plugin.
 */
package app.quaremex.androidbase1.viewholders

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.utils.getGlideRequestListener
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.invisible
import app.quaremex.androidbase1.utils.resolveColorAttr
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.utils.GlideApp
import app.quaremex.androidbase1.utils.superadapterconfig.AnimationPlugin
import app.quaremex.androidbase1.utils.superadapterconfig.configurations.TemplateConfiguration

import com.airbnb.lottie.LottieAnimationView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.ravindrabarthwal.superadapter_exoplayer.ExoPlayerPlugin
import com.ravindrabarthwal.superadaptercore.base.ClickListenerPlugin
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperViewHolder
import com.ravindrabarthwal.superadaptercore.plugins.ConfigurationPlugin

import timber.log.Timber

class TemplateSuperViewHolder(itemView: View, adapter: SuperAdapter<*, *>) :
    SuperViewHolder<TemplateNetworkModel>(itemView, adapter) {

    /**
     * Set by bind and cleared by detached and recycled. While it is null, clicks are not forwarded
     * and play returns at once.
     */
    private var templateNetworkModel: TemplateNetworkModel? = null

    private val likeBar = itemView.findViewById<CardView>(R.id.like_bar)
    private val likeCount = itemView.findViewById<TextView>(R.id.like_count)
    private val likeImg = itemView.findViewById<ImageView>(R.id.like_img)
    private val cardViewTemplate: CardView = itemView.findViewById(R.id.card_view_template)
    private val playerView = itemView.findViewById<PlayerView>(R.id.player_view)
    private val freeBadge = itemView.findViewById<CardView>(R.id.free_badge)
    private val proBadge = itemView.findViewById<ImageView>(R.id.pro_badge)
    private val itemShimmerViewContainer: ShimmerFrameLayout =
        itemView.findViewById(R.id.item_shimmer_view_container)
    private val image: ImageView = itemView.findViewById(R.id.image)
    private val constraintLayout =
        itemView.findViewById<ConstraintLayout>(R.id.constraint_layout)
    private val templateName =
        itemView.findViewById<TextView>(R.id.tv_template_name)
    private val templateDesc =
        itemView.findViewById<TextView>(R.id.tv_template_desc)
    private val shareTemplate =
        itemView.findViewById<ImageView>(R.id.template_share)
    private val playTemplate =
        itemView.findViewById<ImageView>(R.id.template_play)

    private val imageLottieAnimation =
        itemView.findViewById<LottieAnimationView>(R.id.image_loading_lottie)
    private val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)
    /**
     * Reused for every bind. updateLayoutParams clones the layout's current constraints into it
     * each time.
     */
    private val set = ConstraintSet()

    init {
        playerView.setShutterBackgroundColor(resolveColorAttr(R.attr.primaryBackgroundColor, itemView.context.theme))
        // Lets the player view keep showing its last content when its player is reset or replaced.
        playerView.setKeepContentOnPlayerReset(true)

        // A failure to set the badge drawable is logged as a warning and does not stop the holder
        // from being built.
        try {
            proBadge.setImageResource(R.drawable.ic_probadge)
        } catch (e: Exception) {
            Timber.w(e)
        }

        likeBar.setOnClickListener {
            onClick(it)
        }
        // A long press starts the video just like the play button does. Returning true consumes
        // the event.
        constraintLayout.setOnLongClickListener {
            play()
            true
        }
        constraintLayout.setOnClickListener {
            onClick(it)
        }
        proBadge.setOnClickListener {
            onClick(it)
        }
        shareTemplate.setOnClickListener {
            onClick(it)
        }
        playTemplate.setOnClickListener {
            play()
        }
        // The shimmer starts stopped. play shows it and runs it while the video loads.
        itemShimmerViewContainer.hideShimmer()
    }

    override fun bind(model: TemplateNetworkModel) {
        templateNetworkModel = model
        // Applies the model's ratio to the card before the image is requested.
        updateLayoutParams(model)
        // Hides a player view that play may have shown for an earlier binding of this holder.
        playerView.gone()

        val templateConfiguration = getTemplateConfiguration()

        // Loads the image at assetResolution into the image view, with a thumbnailResoultion
        // request as its thumbnail. The callback given to getGlideRequestListener stops and hides
        // the Lottie loader.
        GlideApp
            .with(itemView.context)
            .load(model.template.getImageAt(templateConfiguration.assetResolution))
            .listener(getGlideRequestListener {
                imageLottieAnimation.cancelAnimation()
                imageLottieAnimation.gone()
            })
            .thumbnail(
                GlideApp
                    .with(itemView.context)
                    .load(model.template.getImageAt(templateConfiguration.thumbnailResoultion))
            )
            .into(image)

        // Shows and starts the Lottie loader while the image request is pending.
        imageLottieAnimation.visible()
        imageLottieAnimation.playAnimation()
        cardViewTemplate.setCardBackgroundColor(Color.parseColor("#ffffff"))
        // Exactly one badge is shown: the pro badge when isPaid is true, and the free badge
        // otherwise.
        proBadge?.visibility = if (model.isPaid) View.VISIBLE else View.GONE
        freeBadge?.visibility = if (model.isPaid) View.GONE else View.VISIBLE
        changeLikedBarChange(model)

        // A null sharing flag counts as off. Name and description are set and shown only when the
        // flag is true.
        if (templateConfiguration.isTemplateSharingOn == true) {
            templateName.text = model.templateName
            templateDesc.setText(model.templateDescription)
            templateName.visible()
            templateDesc.visible()
        }
        playTemplate.visible()
        // The first AnimationPlugin, if there is one, animates the item view for this position.
        adapter.getPlugins().firstOrNull { it is AnimationPlugin }?.let {
            (it as AnimationPlugin).animate(itemView, adapterPosition)
        }
    }

    /**
     * Returns the data of the first ConfigurationPlugin, cast without a check to
     * TemplateConfiguration. It falls back to a default instance when there is no such plugin or
     * its data is null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getTemplateConfiguration(): TemplateConfiguration {
        (adapter
            .getPlugins()
            .firstOrNull { it is ConfigurationPlugin<*> } as ConfigurationPlugin<TemplateConfiguration>?)
            ?.getData()?.let {
                return it
            }
        return TemplateConfiguration()
    }

    /**
     * Passes the view, the position, the bound model and the adapter to the first
     * ClickListenerPlugin. Nothing happens if there is no model or no such plugin.
     */
    private fun onClick(view: View) {
        templateNetworkModel?.let {
            (adapter.getPlugins().firstOrNull { plugin -> plugin is ClickListenerPlugin } as?
                    ClickListenerPlugin)?.onClick(view, adapterPosition, it, adapter)
        }
    }

    /**
     * Asks the ExoPlayerPlugin to play the template's video at assetResolution into playerView. It
     * passes two callbacks: one reacts to player states and one restores the still-image state.
     */
    fun play() {
        val templateNetworkModel = templateNetworkModel ?: return
        val templateConfiguration = getTemplateConfiguration()

        val player = (adapter.getPlugins()
            .firstOrNull { it is ExoPlayerPlugin } as? ExoPlayerPlugin)?.play(
            playerView,
            templateNetworkModel.template.id,
            adapterPosition,
            templateNetworkModel.template.getVideoFileName(templateConfiguration.assetResolution),
            templateNetworkModel.template.getVideoAt(templateConfiguration.assetResolution),
            { _, state ->
                if (state == Player.STATE_READY) {
                    // On STATE_READY the video replaces the image, and the spinner and shimmer are
                    // hidden. The share button then takes the play button's place only when
                    // sharing is on.
                    this.playerView.visible()
                    image.invisible()
                    progressBar.gone()
                    itemShimmerViewContainer.hideShimmer()
                    itemShimmerViewContainer.gone()
                    if (templateConfiguration.isTemplateSharingOn == true) {
                        shareTemplate.visible()
                        playTemplate.gone()
                    } else {
                        shareTemplate.gone()
                        playTemplate.visible()
                    }
                }
            }, {
                // Reverts to the still card: image and play button shown, player view, spinner and
                // share button hidden, and the shimmer visible but stopped.
                image.visible()
                this@TemplateSuperViewHolder.playerView.gone()
                progressBar.gone()
                itemShimmerViewContainer.visible()
                itemShimmerViewContainer.hideShimmer()
                playTemplate.visible()
                shareTemplate.gone()
            }
        )

        // Loops the single video without end.
        player?.repeatMode = Player.REPEAT_MODE_ONE

        // A non-null player means playback was started. The spinner and running shimmer show
        // loading, and both buttons stay hidden until the ready callback.
        if (player != null) {
            progressBar.visible()
            playTemplate.gone()
            shareTemplate.gone()

            itemShimmerViewContainer.visible()
            itemShimmerViewContainer.showShimmer(true)
        }
    }

    /**
     * Changes only the card's dimension ratio, using ConstraintSet ratio syntax such as "16:9",
     * and keeps every other constraint.
     */
    private fun updateLayoutParams(model: TemplateNetworkModel) {
        set.clone(constraintLayout)
        set.setDimensionRatio(cardViewTemplate.id, model.ratio)
        set.applyTo(constraintLayout)
    }

    /**
     * When liked, the bar is red with a white foreground; otherwise it is white with grey. The
     * icon is tinted with SRC_IN so only its shape takes the colour.
     */
    fun changeLikedBarChange(model: TemplateNetworkModel) {
        val isLiked = model.template.isLiked
        val bgColor = ContextCompat.getColor(
            itemView.context, if (isLiked) {
                R.color.like_red
            } else {
                R.color.like_unselect_bg_white
            }
        )

        val fgColor = ContextCompat.getColor(
            itemView.context, if (isLiked) {
                R.color.white
            } else {
                R.color.like_unselect_fg_grey
            }
        )

        likeBar.setCardBackgroundColor(bgColor)
        likeCount.setTextColor(fgColor)
        likeImg.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN)
        // A liked template with totalLikes 0 shows "1", and an unliked one shows "0". A nonzero
        // count, for example 5, shows "5" whether or not the template is liked.
        likeCount.text = (if (model.template.totalLikes == 0 && isLiked) {
            "1"
        } else if (model.template.totalLikes == 0) {
            "0"
        } else {
            model.template.totalLikes.toString()
        })
    }

    /**
     * When the holder leaves the window, it drops the model, stops the player and resets its state
     * with stop(true), lets the plugin reset the view and clears any running item animation.
     */
    override fun detached() {
        super.detached()
        templateNetworkModel = null
        playerView?.player?.stop(true)
        (adapter.getPlugins()
            .firstOrNull { it is ExoPlayerPlugin } as? ExoPlayerPlugin)?.reset(playerView)
        itemView.clearAnimation()
    }

    /**
     * On recycling, the holder drops the model and has the plugin reset the player view, but it
     * does not stop the player itself.
     */
    override fun recycled() {
        super.recycled()
        templateNetworkModel = null
        (adapter.getPlugins()
            .firstOrNull { it is ExoPlayerPlugin } as? ExoPlayerPlugin)?.reset(playerView)
    }
}
