/*
 * Shows a profile screen with a horizontal strip of tags, a two-column staggered grid of video
 * templates for the selected tag, and the user's name, photo and upgrade state. Tag clicks, user
 * changes and onResume ask the shared view model to load templates from the database; its LiveData
 * then fills the grid adapter, but only while the fragment is visible. When scrolling stops, the
 * fully visible grid items start playing after a short delay, at most once every two seconds. The
 * selected tag index is shared by tag clicks, the user observer and onResume, which also reads
 * tagsAdapter, so onActivityCreated must run first.
 */
package app.quaremex.androidbase1.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.quaremex.androidbase1.EditorActivity
import app.quaremex.androidbase1.FragmentHolderActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.ExoPlayerAdapter
import app.quaremex.androidbase1.adapters.TagsAdapter
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import app.quaremex.androidbase1.utils.openSubscriptionFragment
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.viewmodels.FragmentActivityViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.fragment_profile.*
import org.jetbrains.anko.runOnUiThread

class ProfileFragment : Fragment() {

    private lateinit var templateAdapter: ExoPlayerAdapter
    private lateinit var tagsAdapter: TagsAdapter

    /**
     * -1 means no tag has been picked yet: onResume then falls back to tag 0, and the user
     * observer skips reloading templates.
     */
    private var lastSelectedTagPosition = -1
    /**
     * Time in milliseconds of the last scroll stop that scheduled playback. It starts at 0, so the
     * first stop always passes the two-second throttle.
     */
    internal var lastTemplatesScrolledTime: Long = 0L

    private lateinit var quaremexApp: QuaremexApp

    private lateinit var viewModel: FragmentActivityViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        quaremexApp = activity!!.application as QuaremexApp
        // The view model is scoped to the activity, not the fragment, so it is shared with
        // anything else that asks the same activity for it.
        viewModel = ViewModelProviders.of(activity!!, ViewModelFactory(quaremexApp))
                .get(FragmentActivityViewModel::class.java)

        // On a tag click the strip scrolls to that tag, templates for its id are requested from
        // the database, and the position is stored both here and in the adapter before the tag
        // view is redrawn.
        tagsAdapter = TagsAdapter(context!!, viewModel.generateProfileScreenTags().toMutableList(), R.layout.tag_list_item) { tag, pos ->
            tag_recycler_view.smoothScrollToPosition(pos)
            viewModel.getTemplatesForTagFromDb(tag.id)
            updateSelectedTagPosition(pos)
            updateTagView(pos)
        }

        tag_recycler_view.adapter = tagsAdapter
        val horizontalLayoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
        tag_recycler_view.layoutManager = horizontalLayoutManager

        val staggeredGridLayoutManager = StaggeredGridLayoutManager(2 /* 2 columns */, StaggeredGridLayoutManager.VERTICAL)

        // The grid adapter works only through these callbacks. onRequestViewHolder looks up a
        // holder by layout position and yields null when that position has no holder.
        templateAdapter = ExoPlayerAdapter(
                context = context!!,
                downloadCache = quaremexApp.downloadCache,
                assetResolution = "720",
                onRequestViewHolder = {
                    template_recycler_view.findViewHolderForLayoutPosition(it) as ExoPlayerAdapter.GridViewHolder?
                },
                onProBadgeClickListener = {
                    openSubscriptionFragment(findNavController(), "ProfileFragment", "proBadge")
                },
                onLiked = {
                    val loginErrorText = viewModel.templateLiked(it)
                    context?.let { ctx ->
                        if (loginErrorText.isNotEmpty()) {
                            // templateLiked returns an empty string when the like goes through.
                            // Otherwise its text is shown here, and the login button starts the
                            // login fragment with LOGIN_CODE so that onActivityResult refreshes
                            // the adapter's login flag.
                            AlertDialog.Builder(ctx, getAlertDialogTheme(ctx))
                                    .setTitle(QuaremexConfiguration.getString(R.string.login_required, ctx))
                                    .setMessage(loginErrorText)
                                    .setNegativeButton(R.string.cancel) { dialog, which ->
                                        dialog.dismiss() // dismiss the dialog
                                    }
                                    .setPositiveButton(R.string.login) { dialog, which ->
                                        FragmentHolderActivity.withLoginFragment(LOGIN_CODE, fragment = this@ProfileFragment)
                                        dialog.dismiss() // dismiss the dialog
                                    }
                                    .show()
                        }
                    }
                },
                onItemClick = { templateNetworkModel, _ ->
                    // push editor activity with template id
                    val ctx = context
                    if (ctx != null) {
                        // The full template is kept on the application object. The intent carries
                        // only the template id and the origin screen.
                        quaremexApp.setSelectedTemplate(templateNetworkModel)
                        val intent = Intent(ctx, EditorActivity::class.java)
                        intent.putExtra("orig", EditorActivity.MAIN_SCREEN)
                        intent.putExtra("INTENT_TEMPLATE", templateNetworkModel.template.id)
                        ctx.startActivity(intent)
                    }
                }
        )

        template_recycler_view.adapter = templateAdapter
        viewModel.templatesLiveDataForProfileScreen.observe(viewLifecycleOwner, Observer {
            // Updates that arrive while the fragment is not visible are dropped; onResume requests
            // the current tag's templates again.
            if (isVisible) {
                templateAdapter.setData(it)
            }
        })

        template_recycler_view.layoutManager = staggeredGridLayoutManager
        // Shared by every scroll stop, so a later stop can cancel plays still waiting from an
        // earlier one.
        template_recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // This handler is resposilbe for playing the video on the selected holder
            // when the user stops scrolling
            var videoPlayerHandler: Handler = Handler()

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // If the scroll state indicates that scrolling has stopped
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isVisible) {
                    // Passing an array of size 2 matches the two spans, so each column reports its
                    // first fully visible item, or NO_POSITION if it has none.
                    val firstVisiblePositions: IntArray = staggeredGridLayoutManager.findFirstCompletelyVisibleItemPositions(IntArray(2))
                    val currentTime = System.currentTimeMillis()
                    // Example: a stop at 10000 ms schedules playback. A stop at 11500 ms returns
                    // here, since 1500 < 2000, without updating the timestamp or cancelling
                    // earlier posts. A stop at 12100 ms goes on.
                    if (currentTime - lastTemplatesScrolledTime < MIN_TIME_TO_WAIT_BEFORE_PLAYING_NEXT_VIDEO_MS) {
                        return
                    }
                    // The timestamp is set only once the throttle check passes, so stops that were
                    // skipped don't push the window forward.
                    lastTemplatesScrolledTime = currentTime
                    // reset the handler incase of a previous delay
                    videoPlayerHandler.removeCallbacksAndMessages(null)
                    // reset the video player with the current postition
                    for (position in firstVisiblePositions) {
                        // skip a span with no completely visible item
                        if (position == RecyclerView.NO_POSITION) {
                            continue
                        }

                        val gridVHolder = template_recycler_view.findViewHolderForLayoutPosition(position)
                        if (gridVHolder != null && gridVHolder is ExoPlayerAdapter.GridViewHolder) {
                            // Each holder plays 500 ms after the stop. If the fragment has lost
                            // its context by then, the play call does not run.
                            videoPlayerHandler.postDelayed({
                                context?.runOnUiThread {
                                    gridVHolder.videoPlayHandler(position)
                                }
                            }, VIDEO_PLAYER_HANDLER_DELAY_MS)
                        }
                    }
                }
            }
        })

        // Clips the image to the view's outline rather than drawing it as a plain rectangle.
        profile_image_circular.clipToOutline = true

        upgade_btn.setOnClickListener {
            // Logged-in users go to the subscription screen; others go to login with the same
            // request code as the like dialog.
            if (quaremexApp.isLoggedIn())
                openSubscriptionFragment(findNavController(), "ProfileFragment", "upgrade_btn")
            else
                FragmentHolderActivity.withLoginFragment(LOGIN_CODE, fragment = this@ProfileFragment)
        }

        quaremexApp.userLiveData.observe(viewLifecycleOwner, Observer { user: User? ->

            val loggedInUser: Boolean = quaremexApp.isLoggedIn() && user != null

            templateAdapter.isLoggedIn = loggedInUser
            if (loggedInUser) {

                // The user can't be null on this branch, because loggedInUser already requires it.
                if (user!!.isPremium) {
                    vip_badge.visible()
                    upgrade_text.text = QuaremexConfiguration.getString(R.string.pro_user, upgrade_text.context)
                } else {
                    vip_badge.gone()
                    upgrade_text.text = QuaremexConfiguration.getString(R.string.upgrade_to_pro, upgrade_text.context)
                }
                // A missing name clears the label instead of keeping the previous user's name.
                profile_name.text = user.name ?: ""
                context?.also {ctx ->
                    user.photoUrl?.let { pictureUrl ->
                        Glide.with(ctx)
                                .load(pictureUrl)
                                .into(profile_image_circular)
                    }
                }
            } else {
                vip_badge.gone()
                upgrade_text.text = QuaremexConfiguration.getString(R.string.login_now, upgrade_text.context)
                profile_name.text = QuaremexConfiguration.getString(R.string.anonymous, profile_name.context)
            }
            // The tags are rebuilt on every user change. The templates for the previously selected
            // index are then reloaded from the new list.
            val tags = viewModel.generateProfileScreenTags()
            tagsAdapter.setData(tags)
            if (lastSelectedTagPosition != -1) {
                viewModel.getTemplatesForTagFromDb(tags[lastSelectedTagPosition].id)
            }
        })

        quaremexApp.analytics.log(Analytics.Event.ProfileFragment)
    }

    /**
     * Keeps the fragment's index and the adapter's highlighted tag in step. The isInitialized
     * check allows calls before onActivityCreated has built the adapter.
     */
    private fun updateSelectedTagPosition(position: Int) {
        lastSelectedTagPosition = position
        if (::tagsAdapter.isInitialized)
            tagsAdapter.selectedTagPosition = position
    }

    /**
     * Players are released before the adapters are detached, so the recycler views no longer
     * reference them once the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (::templateAdapter.isInitialized)
            templateAdapter.releaseAllPlayers()

        tag_recycler_view.adapter = null
        template_recycler_view.adapter = null
    }

    /**
     * Does nothing until the tags adapter exists. Otherwise the adapter redraws the tag at this
     * position through the strip's recycler view.
     */
    private fun updateTagView(position: Int) {
        if (::tagsAdapter.isInitialized)
            tagsAdapter.updateProfileTag(position, tag_recycler_view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both login paths start the login fragment with LOGIN_CODE. Login state is re-read from
        // quaremexApp rather than from resultCode.
        if (requestCode == LOGIN_CODE) {
            // login result
            if (::templateAdapter.isInitialized)
                // The login state is read again from quaremexApp, whatever the resultCode, so
                // cancelling login leaves the flag as it was.
                templateAdapter.isLoggedIn = quaremexApp.isLoggedIn()
        }
    }

    /**
     * Pauses grid playback. The null-safe cast copes with a missing view or adapter.
     */
    override fun onPause() {
        super.onPause()
        (template_recycler_view?.adapter as ExoPlayerAdapter?)?.pauseVideoPlayback()
    }

    /**
     * Resumes playback, reloads templates for the stored tag or tag 0, and redraws the selected
     * tag 100 ms later if the fragment is still visible. tagsAdapter must be initialized and its
     * list must not be empty.
     */
    override fun onResume() {
        super.onResume()
        (template_recycler_view?.adapter as ExoPlayerAdapter?)?.pauseVideoPlayback(false)
        // logic to load data
        val currentPosition = if (lastSelectedTagPosition != -1) {
            lastSelectedTagPosition
        } else {
            0
        }
        viewModel.getTemplatesForTagFromDb(tagsAdapter.items[currentPosition].id)
        updateSelectedTagPosition(currentPosition)

        // update the tag view after a short delay
        val handler = Handler()
        handler.postDelayed({
            if (isVisible) {
                updateTagView(currentPosition)
            }
        }, 100)
    }

    /**
     * Releases the players again in case this runs without onDestroyView having done so. The
     * isInitialized check covers a fragment whose view was never created.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::templateAdapter.isInitialized)
            templateAdapter.releaseAllPlayers()
    }

    companion object {
        /**
         * Request code for both login entry points, matched in onActivityResult.
         */
        const val LOGIN_CODE = 11456

        /**
         * Delay between a qualifying scroll stop and the start of playback on each visible holder.
         */
        private const val VIDEO_PLAYER_HANDLER_DELAY_MS = 500L
        /**
         * Minimum gap between two scroll stops that schedule playback.
         */
        private const val MIN_TIME_TO_WAIT_BEFORE_PLAYING_NEXT_VIDEO_MS = 2000
    }
}
