/*
 * Builds the content for the add-text panel: a single SuperListItem whose GenericAdapter shows
 * templates from the repository's subTemplatesLiveData in a staggered grid. Taps, likes, errors,
 * context lookups and visibility checks in the TemplateClickListener are routed back into the
 * editor callbacks through the small AddTextSub* and AddTextIsVisible wrappers. The adapter starts
 * with no items and is filled from the live data.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.EditorActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.utils.getExoPlugin
import app.quaremex.androidbase1.utils.editor.expanded.items.SuperListItem
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.superadapterconfig.AnimationPlugin
import app.quaremex.androidbase1.utils.superadapterconfig.GenericAdapter
import app.quaremex.androidbase1.utils.superadapterconfig.GenericViewHolderFactory
import app.quaremex.androidbase1.utils.superadapterconfig.clicklisteners.TemplateClickListener
import app.quaremex.androidbase1.utils.superadapterconfig.configurations.TemplateConfiguration
import app.quaremex.androidbase1.viewholders.TemplateScrollListenerPlugin

import com.ravindrabarthwal.superadaptercore.base.SuperPlugin
import com.ravindrabarthwal.superadaptercore.item.SuperItem
import com.ravindrabarthwal.superadaptercore.plugins.ConfigurationPlugin
import com.ravindrabarthwal.superadaptercore.plugins.layoutmanagers.StaggeredGridLayoutManagerPlugin

internal object addTextSecondAction : (EditorCallbacks) -> List<SuperListItem<TemplateNetworkModel>> {

    /**
     * Each call creates a new adapter, plugin list and click listener, so nothing is shared
     * between two returned items.
     */
    override fun invoke(callbacks: EditorCallbacks): List<SuperListItem<TemplateNetworkModel>> {

        // One instance is passed both to the click listener and to the scroll listener plugin, so
        // both check the same bottom sheet's visibility.
        val isVisible = AddTextIsVisible(callbacks)
        // A tapped template is loaded and the sheet hidden, likes go to onTemplateLiked, and error
        // strings are shown in a snackbar; no navController is given.
        val clickListener = TemplateClickListener(
                quaremexApp = callbacks.quaremexApp(),
                navController = null,
                assetResolution = "720",
                templateLaunchedFrom = EditorActivity.MAIN_SCREEN,
                templateSharingSource = EditorActivity::class,
                onTemplateClick = AddTextSubTemplateLoaded(callbacks),
                activity = callbacks.activity(),
                loginCode = QuaremexApp.LOGIN_CODE,
                onTemplateLiked = AddTextSubTemplateLiked(callbacks),
                context = AddTextSubTemplateContext(callbacks),
                isVisible = isVisible,
                onError = AddTextSubTemplateError(callbacks)
        )

        // The adapter starts with an empty item list, and the plugins are passed to GenericAdapter
        // in this order. The "720" given to TemplateConfiguration matches the click listener's
        // assetResolution.
        val subTemplatesItem = SuperListItem<TemplateNetworkModel>(
                callbacks.context,
                GenericAdapter(callbacks.context, listOf<SuperPlugin>(StaggeredGridLayoutManagerPlugin(),
                        getExoPlugin(callbacks.context, 1),
                        ConfigurationPlugin(TemplateConfiguration(false, "720")),
                        TemplateScrollListenerPlugin(1, isVisible = isVisible),
                        AnimationPlugin(),
                        clickListener
                ), ArrayList<SuperItem>(), GenericViewHolderFactory()),
                callbacks.quaremexApp().appRepository.subTemplatesLiveData,
                R.layout.expanded_item_recyclerview_with_progress,
                null
                )

        // Only one item is returned, so the panel consists of this single template list.
        return listOf(subTemplatesItem)
    }


}
