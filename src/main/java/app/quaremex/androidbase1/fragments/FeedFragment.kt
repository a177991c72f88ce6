/*
 * Shows two lists on one screen: a vertical list of tags and a staggered grid of templates, each
 * driven by an adapter built from a list of plugins. Both lists are fed from the activity-scoped
 * view model in two steps: an order LiveData arrives, the fragment asks the view model to fetch
 * items in that order, and the resulting items LiveData is submitted to the adapter. All setup
 * happens in onActivityCreated, which reads the navigation arguments first because the source
 * decides whether the rating dialog appears at the end. Later lifecycle callbacks switch the
 * template adapter's video plugin between foreground and background, and release the adapter when
 * the view or the fragment goes away.
 */
package app.quaremex.androidbase1.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import app.quaremex.androidbase1.EditorActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.dialog.rating.RatingDialogController
import app.quaremex.androidbase1.utils.dismissAndShowSnackbar
import app.quaremex.androidbase1.utils.getEqualSpacingDecorationPlugin
import app.quaremex.androidbase1.utils.getExoPlugin
import app.quaremex.androidbase1.utils.superadapterconfig.AnimationPlugin
import app.quaremex.androidbase1.utils.superadapterconfig.GenericAdapter
import app.quaremex.androidbase1.utils.superadapterconfig.GenericViewHolderFactory
import app.quaremex.androidbase1.utils.superadapterconfig.clicklisteners.GenericClickListener
import app.quaremex.androidbase1.utils.superadapterconfig.clicklisteners.TemplateClickListener
import app.quaremex.androidbase1.utils.superadapterconfig.configurations.TemplateConfiguration
import app.quaremex.androidbase1.viewholders.TemplateScrollListenerPlugin
import app.quaremex.androidbase1.viewmodels.FragmentActivityViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory

import com.google.android.material.snackbar.Snackbar
import com.ravindrabarthwal.superadapter_exoplayer.ExoPlayerPlugin
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperPlugin
import com.ravindrabarthwal.superadaptercore.item.SuperItem
import com.ravindrabarthwal.superadaptercore.plugins.ConfigurationPlugin
import com.ravindrabarthwal.superadaptercore.plugins.layoutmanagers.LinearLayoutManagerPlugin
import com.ravindrabarthwal.superadaptercore.plugins.layoutmanagers.StaggeredGridLayoutManagerPlugin

import kotlinx.android.synthetic.main.fragment_feed.view.*

/**Displays [Tag]s and templates. Clicking a [Tag] through [GenericClickListener] opens
 * the templates of that tag. Templates can be liked from here using [TemplateClickListener].
 * When opened from the editor, the rating dialog is shown.*/
class FeedFragment : Fragment() {

    private var lastTemplatesScrolledTime: Long = 0
    private lateinit var quaremexApp: QuaremexApp
    // Obtained with the host activity as scope, so it is the same instance that any other caller
    // requesting it from that activity receives.
    private lateinit var viewModel: FragmentActivityViewModel

    // Kept as a field, unlike the tag adapter, because the pause, resume and destroy callbacks
    // need it. Those callbacks check isInitialized since they can run before onActivityCreated has
    // assigned it.
    private lateinit var templateAdapter: GenericAdapter
    // Stays "none" when no arguments were passed. Only the value "editor" triggers the rating
    // dialog.
    private var feedOpenedFromSource: String = "none"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached here, because the fragment manager adds it to the container
        // itself.
        return inflater.inflate(R.layout.fragment_feed, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Arguments can be null when the fragment was opened without a bundle. In that case the
        // source keeps its default.
        arguments?.let {
            FeedFragmentArgs.fromBundle(it).also {args ->
                feedOpenedFromSource = args.source
            }
        }

        // activity!! throws if the fragment is detached, but onActivityCreated only runs while it
        // is attached.
        quaremexApp = activity!!.application as QuaremexApp
        viewModel = ViewModelProviders.of(activity!!, ViewModelFactory(quaremexApp))
                .get(FragmentActivityViewModel::class.java)

        //displays tags
        run {
            val tagClickListener = object : GenericClickListener() {
                override fun <T : SuperItem> onClick(view: View, position: Int, model: T, superAdapter: SuperAdapter<*, *>): Boolean {
                    // Returns true only when the click was consumed. It must come from tag_view on
                    // a visible fragment, and the model must be a Tag, so a click on any other
                    // child view returns false.
                    return when {
                        !isVisible -> false
                        view.id != R.id.tag_view -> false
                        model is Tag -> {
                            // The selected tag is stored in the shared view model before
                            // navigating, so the destination can read it from there.
                            viewModel.setSelectedTag(model)
                            findNavController().navigate(R.id.tagTemplateFragment)
                            true
                        }
                        else -> false
                    }
                }
            }
            val list = listOf<SuperPlugin>(
                    LinearLayoutManagerPlugin(),
                    getEqualSpacingDecorationPlugin(context!!, 4f),
                    tagClickListener
            )

            // Starts with an empty list. Items appear only through submitList in the observer
            // below.
            val adapter = GenericAdapter(context!!, list, mutableListOf(), GenericViewHolderFactory())

            viewModel.tagsOrderLiveData.observe(viewLifecycleOwner, Observer {
                // The first step only asks the view model to load tags for the new order. The
                // loaded tags come back through tagsLiveData.
                if (it != null) viewModel.getTagsByOrder(it)
            })
            viewModel.tagsLiveData.observe(viewLifecycleOwner, Observer {
                // A null or empty result is not submitted, so the items already shown stay on
                // screen instead of being cleared.
                if (it == null || it.isEmpty())
                    return@Observer
                adapter.submitList(it)
            })

            // The plugins, such as the layout manager, spacing decoration and click listener, are
            // applied to the same recycler view that receives this adapter.
            requireView().tag_recycler_view.adapter = adapter
            adapter.applyPlugins(requireView().tag_recycler_view)
        }


        //displays templates
        run {
            // context is passed as a lambda and isVisible as a function reference, so both are
            // read at click time rather than captured now. onError stores the snackbar returned by
            // dismissAndShowSnackbar, so only one snackbar is tracked at a time.
            val clickListener = TemplateClickListener(
                    quaremexApp,
                    findNavController(),
                    "720",
                    EditorActivity.MAIN_SCREEN,
                    FeedFragment::class,
                    fragment = this,
                    loginCode = LOGIN_CODE,
                    onTemplateLiked = { viewModel.templateLiked(it) },
                    context = { context },
                    isVisible = this::isVisible,
                    onError = {
                        snackBar = dismissAndShowSnackbar(snackBar, requireView().parent_view, it)
                    }
            )

            val list = listOf<SuperPlugin>(
                    StaggeredGridLayoutManagerPlugin(),
                    getExoPlugin(context!!, 2),
                    ConfigurationPlugin(
                            TemplateConfiguration(true, "720")
                    ),
                    TemplateScrollListenerPlugin(
                            isVisible = this::isVisible
                    ),
                    AnimationPlugin(),
                    clickListener

            )

            // Built like the tag adapter, but assigned to the field that the later lifecycle
            // callbacks use.
            templateAdapter = GenericAdapter(context!!, list, mutableListOf(), GenericViewHolderFactory())
            requireView().template_recycler_view.adapter = templateAdapter
            templateAdapter.applyPlugins(requireView().template_recycler_view)

            //observing template order and fetching templates by that order.
            viewModel.templateOrderLiveData.observe(viewLifecycleOwner, Observer {
                // Same two-step flow as for tags: an order triggers the fetch, and
                // templatesLiveData delivers the result.
                if (it != null) viewModel.getTemplatesByOrder(it)
            })
            viewModel.templatesLiveData.observe(viewLifecycleOwner, Observer {
                // Null or empty template lists are skipped, leaving the current grid untouched.
                if (it == null || it.isEmpty())
                    return@Observer
                templateAdapter.submitList(it)
            })
        }

        quaremexApp.analytics.log(Analytics.Event.FeedFragment)

        // Runs after the observers are registered, and may navigate away to the profile screen.
        checkForAppOrderError()

        // context?.let skips the dialog when the fragment has no context.
        if (feedOpenedFromSource == "editor") context?.let {
            RatingDialogController.create(it, quaremexApp).show()
        }
    }

    // Detaches both adapters and drops the snackbar, because the fragment can outlive its view and
    // should not keep references into it.
    override fun onDestroyView() {
        super.onDestroyView()
        if (this::templateAdapter.isInitialized) {
            templateAdapter.recycle()
            templateAdapter.recyclerView = null
        }
        requireView().template_recycler_view.adapter = null
        requireView().tag_recycler_view.adapter = null
        snackBar?.dismiss()
        snackBar = null
        super.onDestroyView()
    }

    // Holds the snackbar currently shown, so the next error or onDestroyView can dismiss it.
    private var snackBar: Snackbar? = null

    /**If there is no internet, the user is logged in and no template order is
     * available, navigates to the profile screen.*/
    private fun checkForAppOrderError() {
        // Returns early whenever internet is available. For example, offline and logged in with no
        // order value navigates to the profile screen, while offline and logged out stays here.
        if (quaremexApp.isInternetAvailable) return
        if (quaremexApp.isLoggedIn() && viewModel.templateOrderLiveData.value == null)
            findNavController().navigate(R.id.profileFragment)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            LOGIN_CODE -> if (this::templateAdapter.isInitialized) {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::templateAdapter.isInitialized) {
            // Only the first ExoPlayerPlugin in the adapter's plugins is flagged. onResume clears
            // the same flag.
            templateAdapter.plugins.filterIsInstance<ExoPlayerPlugin>().firstOrNull()?.also {
                it.appOnBackground = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (this::templateAdapter.isInitialized) {
            templateAdapter.plugins.filterIsInstance<ExoPlayerPlugin>().firstOrNull()?.also {
                it.appOnBackground = false
            }
        }
    }

    // Releases the adapter when the fragment itself is destroyed, guarded in case
    // onActivityCreated never ran.
    override fun onDestroy() {
        super.onDestroy()
        if (this::templateAdapter.isInitialized) {
            templateAdapter.recycle()
        }
    }

    companion object {
        /**
         * Request code handed to the template click listener and matched in onActivityResult.
         */
        private const val LOGIN_CODE = 12126
        private const val TAG_RV_STATE = "tag_rv_state"
        private const val TEMPLATE_RV_STATE = "template_rv_state"
        private const val MIN_TIME_TO_WAIT_BEFORE_PLAYING_NEXT_VIDEO_MS = 2000
        private const val VIDEO_PLAYER_HANDLER_DELAY_MS = 500L
    }
}
