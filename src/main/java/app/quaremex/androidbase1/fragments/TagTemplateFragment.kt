/*
 * Shows a horizontal strip of tags above a horizontal, center-zoomed list of template video
 * previews, and reloads the previews whenever the selected tag changes. An activity-scoped view
 * model is the shared state: it supplies the tag list and the selected tag, and it returns each
 * tag's templates through a filtered-templates stream that feeds the template adapter. A tap on a
 * tag and the selected-tag observer both update the tag adapter's highlight, while only the
 * observer asks the view model for that tag's templates. The template adapter's callbacks handle
 * sharing, liking, and opening the editor. Lifecycle hooks pause and resume playback, detach the
 * adapters when the view goes, and release the players when the fragment is destroyed.
 */
package app.quaremex.androidbase1.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.EditorActivity
import app.quaremex.androidbase1.FragmentHolderActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.ExoPlayerAdapter
import app.quaremex.androidbase1.adapters.TagsAdapter
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.utils.CenterZoomLayoutManager
import app.quaremex.androidbase1.utils.DynamicLinkHelper
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.SpeedyLinearLayoutManager
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.dismissAndShowSnackbar
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.intent.QuaremexIntentHelper
import app.quaremex.androidbase1.utils.openSubscriptionFragment
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.viewmodels.FragmentActivityViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_tag_template.view.*
import kotlin.DeprecationLevel

class TagTemplateFragment : Fragment() {

    /**
     * Obtained with the activity as owner, so its data outlives this fragment's view and is shared
     * with anything else in the same activity that uses it.
     */
    private lateinit var viewModel: FragmentActivityViewModel
    private lateinit var templateAdapter: ExoPlayerAdapter
    private lateinit var tagsAdapter: TagsAdapter
    /**
     * Kept so each new message can dismiss the one before it through dismissAndShowSnackbar;
     * onDestroyView dismisses it and clears it.
     */
    private var snackBar: Snackbar? = null
    private lateinit var quaremexApp: QuaremexApp

    /**
     * The isInitialized check avoids UninitializedPropertyAccessException if a result arrives
     * before onActivityCreated has built the adapter; after a login result the adapter's logged-in
     * flag is read again from the app.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // QuaremexApp.LOGIN_CODE is the request code used when opening the login screen
        if (requestCode == QuaremexApp.LOGIN_CODE && ::templateAdapter.isInitialized) {
            templateAdapter.isLoggedIn = quaremexApp.isLoggedIn()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tag_template, container, false)
    }

    /**
     * All setup happens here because it needs requireView(), which exists once onCreateView has
     * returned; quaremexApp and viewModel are assigned first because the adapter callbacks and
     * observers below read them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        quaremexApp = requireActivity().application as QuaremexApp
        viewModel = ViewModelProviders.of(
            requireActivity(), ViewModelFactory(quaremexApp)
        )[FragmentActivityViewModel::class.java]

        // Previews use the 720 assets, while sharing below always sends the 1080 file.
        templateAdapter = ExoPlayerAdapter(
            requireContext(),
            quaremexApp.downloadCache,
            layoutOrientation = LinearLayoutManager.HORIZONTAL,
            assetResolution = "720",
            isLoggedIn = quaremexApp.isLoggedIn(),
            onRequestViewHolder = {
                this.requireView().rv_templates.findViewHolderForLayoutPosition(it) as ExoPlayerAdapter.GridViewHolder?
            },
            onProBadgeClickListener = {
                openSubscriptionFragment(
                    findNavController(),
                    "TagTemplateFragment",
                    "proBadge"
                )
            },
            isTemplateSharingOn = true,
            onTemplateShared = sharePressed@{ template ->
                if (this.isVisible) {
                    // The context is captured once, and the download and link callbacks below
                    // reuse it.
                    val context = this.context ?: return@sharePressed
                    val filename = template.getVideoFileName("1080")
                    val url = template.getVideoAt("1080")
                    // Sharing happens only when the 1080 file is already cached; otherwise the
                    // else branch just starts the download, and nothing is shared on this tap.
                    if (quaremexApp.downloadHelper.hasFile(url, filename)) {
                        quaremexApp.downloadHelper.get(
                            url,
                            filename,
                            onDownloadComplete = { file ->
                                DynamicLinkHelper.getTemplateDynamicLink(
                                    context,
                                    template.id,
                                    quaremexApp.currentUid ?: ""
                                ) { link ->
                                    if (link.isNullOrBlank()) {
                                        // A null or blank link gives a snackbar and no share
                                        // intent.
                                        snackBar = dismissAndShowSnackbar(
                                            snackBar,
                                            this@TagTemplateFragment.requireView().parent_view,
                                            "Unable to generate the link. Please try Later."
                                        )
                                    } else {
                                        // Builds a send intent that attaches the cached file as
                                        // MP4, puts the link into the share text, and opens a
                                        // chooser; any error it reports is shown in a snackbar.
                                        QuaremexIntentHelper.asSendAction(context)
                                            .includeFile(file)
                                            .asMp4()
                                            .withExtraText(
                                                getString(
                                                    R.string.template_share_text,
                                                    link
                                                )
                                            )
                                            .withChooserTitle(
                                                QuaremexConfiguration.getString(
                                                    R.string.share,
                                                    context
                                                )
                                            )
                                            .listenError {
                                                snackBar = dismissAndShowSnackbar(
                                                    snackBar,
                                                    this@TagTemplateFragment.requireView().parent_view,
                                                    it
                                                )
                                            }
                                            .share()
                                    }
                                }
                            },
                            onError = {
                                snackBar = dismissAndShowSnackbar(
                                    snackBar,
                                    this.requireView().parent_view,
                                    it
                                )

                            }
                        )
                    } else {
                        quaremexApp.downloadHelper.download(url, filename)
                    }
                }
            },
            onLiked = templateLiked@{
                // templateLiked returns a message string: empty means nothing more to do, and any
                // other text becomes the body of a login-required dialog.
                viewModel.templateLiked(it).let {
                    if (it.isNotEmpty()) {
                        val context = context ?: return@templateLiked
                        AlertDialog.Builder(
                            context,
                            getAlertDialogTheme(context)
                        )
                            .setTitle(
                                QuaremexConfiguration.getString(
                                    R.string.login_required,
                                    context
                                )
                            )
                            .setMessage(it)
                            .setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                                dialog.dismiss()
                            }
                            .setPositiveButton(R.string.login) { dialog: DialogInterface, _: Int ->
                                FragmentHolderActivity.withLoginFragment(
                                    QuaremexApp.LOGIN_CODE,
                                    fragment = this@TagTemplateFragment
                                )
                                // The login screen is opened with LOGIN_CODE, the same request
                                // code onActivityResult checks before it refreshes the adapter's
                                // logged-in flag.
                                dialog.dismiss()
                            }
                            .show()
                    }
                }
            },
            onItemClick = { template, _ ->
                val context = context
                if (context != null) {
                    // The selected template is stored on the app before the editor starts, and the
                    // intent carries only the origin screen and the template id.
                    quaremexApp.setSelectedTemplate(template)
                    Intent(context, EditorActivity::class.java).apply {
                        putExtra("orig", EditorActivity.TAG_SCREEN)
                        putExtra("INTENT_TEMPLATE", template.template.id)
                        context.startActivity(this)
                    }
                }
                val event = Analytics.Event.TagTemplateFragmentTemplateClicked
                event.addData(
                    getString(
                        R.string.template_name
                    ), template.template.name ?: "template_name_empty"
                )
                quaremexApp.analytics.log(event)
            }
        ).apply {
            // Registered inside apply, so this is the new adapter; viewLifecycleOwner removes the
            // observer when the view is destroyed.
            viewModel.filteredTemplateLiveData.observe(viewLifecycleOwner, Observer { list ->
                if (list != null) {
                    this.setData(list)
                    // Clearing the value after it is applied makes each list a one-shot delivery.
                    // The view model is activity-scoped, so without this a recreated view, or
                    // another observer, would re-apply a stale list. The null branch above is what
                    // skips the cleared value. It is set at once: a posted null would replace a
                    // newer list still waiting to be posted.
                    viewModel.filteredTemplateLiveData.value = null
                    // An empty list still clears the adapter, but the loading spinner stays
                    // visible and the count keeps the empty text set by a tag tap.
                    if (list.isNotEmpty()) {
                        this@TagTemplateFragment.requireView().rv_templates.scrollToPosition(0)
                        this@TagTemplateFragment.requireView().templates_count.text =
                            getString(R.string.templates_count_in_pack, list.size)
                        this@TagTemplateFragment.requireView().pb_loading.gone()
                    }
                }
            })
        }

        this.requireView().rv_templates.layoutManager =
            CenterZoomLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false,
                0.18f,
                2f
            )
        this.requireView().rv_templates.adapter = templateAdapter
        // When a scroll settles, the first visible item's video is started after 500 ms.
        this.requireView().rv_templates.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The cast throws unless the installed layout manager is a
                    // LinearLayoutManager.
                    val recyclerViewScrollPosition =
                        (this@TagTemplateFragment.requireView().rv_templates.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                    if (recyclerViewScrollPosition != RecyclerView.NO_POSITION) {
                        val viewHolder =
                            this@TagTemplateFragment.requireView().rv_templates
                                .findViewHolderForLayoutPosition(recyclerViewScrollPosition)
                        // Only grid holders can play video; a NO_POSITION result or any other
                        // holder type is skipped.
                        if (viewHolder is ExoPlayerAdapter.GridViewHolder) {
                            Handler().postDelayed({
                                this@TagTemplateFragment.activity?.runOnUiThread {
                                    // Runs after the delay with the holder and position captured
                                    // when the scroll stopped, even if the list has moved again
                                    // since then.
                                    viewHolder.videoPlayHandler(recyclerViewScrollPosition)
                                }
                            }, 500)
                        }
                    }
                }
            }
        })

        val layoutManager = SpeedyLinearLayoutManager(
            requireContext(), LinearLayoutManager.HORIZONTAL, false
        )
        // A tap highlights the tag, shows the spinner, clears the count, and scrolls the strip at
        // once, before the view model publishes the new selection.
        tagsAdapter = TagsAdapter(
            requireContext(),
            layoutFile = R.layout.tag_list_item,
            onTagClick = { tag: Tag, index: Int ->
                updateSelectedTagPosition(index)
                this.requireView().pb_loading.visible()
                this.requireView().templates_count.text = ""

                this@TagTemplateFragment.requireView().rv_tag.smoothScrollToPosition(index)
                // recorded for the screen's next view; the selection's observer loads its templates
                viewModel.setSelectedTag(tag)
                updateTagView(index)
                val event = Analytics.Event.TagTemplateFragmentTagClicked
                event.addData(
                    getString(
                        R.string.tag_name
                    ), tag.name ?: "tag_name_empty"
                )
                quaremexApp.analytics.log(event)
            }
        )

        // A null or empty list is ignored, so the adapter keeps whatever tags it already shows.
        viewModel.tagsLiveData.observe(viewLifecycleOwner, Observer {
            if (!it.isNullOrEmpty()) {
                tagsAdapter.setData(it)
            }
        })

        this.requireView().rv_tag.adapter = tagsAdapter
        this.requireView().rv_tag.layoutManager = layoutManager

        this.requireView().iv_back_btn.setOnClickListener {
            quaremexApp.analytics.log(Analytics.Event.TagTemplateFragmentBackButton)
            activity?.onBackPressed()
        }

        // Templates are requested only when the tag is found in the current tag list and the
        // fragment is visible; otherwise the selection changes nothing on screen.
        viewModel.selectedTagLiveData.observe(viewLifecycleOwner, Observer { tag ->
            tag?.let { it ->
                val index = this.getIndexOfTag(it)
                if (index != RecyclerView.NO_POSITION && this.isVisible) {
                    this.updateSelectedTagPosition(index)
                    this.requireView().rv_tag.scrollToPosition(index)
                    // The tag view is updated 50 ms after the scroll is requested, and only if the
                    // fragment is still visible by then.
                    Handler().postDelayed({
                        if (this.isVisible)
                            this.updateTagView(index = index)
                    }, 50)
                    viewModel.getTemplatesByTag(it)
                }
            }
        })

        quaremexApp.analytics.log(Analytics.Event.TagTemplateFragment)
    }

    /**
     * The adapters are detached before super so the RecyclerViews drop their references while
     * requireView() is still valid; the template adapter itself is kept until onDestroy.
     */
    override fun onDestroyView() {
        this.requireView().rv_tag.adapter = null
        this.requireView().rv_templates.adapter = null
        snackBar?.dismiss()
        snackBar = null
        super.onDestroyView()
    }

    /**
     * Both tag helpers do nothing until onActivityCreated has created tagsAdapter.
     */
    private fun updateSelectedTagPosition(index: Int) {
        if (::tagsAdapter.isInitialized) {
            tagsAdapter.selectedTagPosition = index
        }
    }

    private fun updateTagView(index: Int) {
        if (::tagsAdapter.isInitialized) {
            tagsAdapter.updateProfileTag(index, this.requireView().rv_tag)
        }
    }

    @Deprecated("Don't use", level = DeprecationLevel.ERROR)
    private fun adjustRecyclerViewDimensions() {
        val height = this.requireView().rv_templates.height
        val rvWidth = this.requireView().rv_templates.width
        val parent: ConstraintLayout = this.requireView().rv_templates.parent as ConstraintLayout
        val parentWidth: Int = parent.width
        if (height < rvWidth || height < rvWidth * 16 / 9.0) {
            val totalForWidth: Int = parentWidth - (height * 0.5625).toInt()
            val padding = (totalForWidth - this.requireView().rv_templates.paddingStart) / 2
            this.requireView().rv_templates.setPadding(
                padding,
                this.requireView().rv_templates.paddingTop,
                padding,
                this.requireView().rv_templates.paddingBottom
            )
        }
    }

    /**
     * Linear search by id over the view model's current tag list, which must already hold a value.
     * For example, with tag ids [a, b, c], tag b gives 1, and an unknown id gives -1, which equals
     * RecyclerView.NO_POSITION, the value the selected-tag observer checks for.
     */
    private fun getIndexOfTag(tag: Tag): Int {
        viewModel.tagsLiveData.value!!.forEachIndexed { index, t ->
            if (t.id == tag.id) {
                return index
            }
        }
        return -1
    }

    /**
     * Playback is paused whenever the fragment leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (::templateAdapter.isInitialized) {
            templateAdapter.pauseVideoPlayback()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::templateAdapter.isInitialized) {
            // On resume the same adapter call is made with false, the opposite flag to onPause.
            templateAdapter.pauseVideoPlayback(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::templateAdapter.isInitialized) {
            // The players are released only here, because the adapter lives on after
            // onDestroyView.
            templateAdapter.releaseAllPlayers()
        }
    }

}
