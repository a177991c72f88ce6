/*
 * Builds the frame-rate picker as a single horizontal list of every Fps value. Tapping an entry
 * does one of three things: it opens the premium prompt, asks for confirmation, or applies that
 * rate to the Unity player and closes the bottom sheet. The click handler and the list share one
 * items list, so an adapter position maps straight onto an Fps value.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.models.FpsViewHolder
import app.quaremex.androidbase1.utils.EqualSpacingItemDecoration
import app.quaremex.androidbase1.utils.Fps
import app.quaremex.androidbase1.utils.QuaremexConfiguration.Companion.getString
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.expanded.ItemFactory
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.getAlertDialogTheme

internal object qualityAction : (EditorCallbacks) -> List<ExpandedItem> {
    override fun invoke(callbacks: EditorCallbacks): List<ExpandedItem> {
        // These are the Fps values in declaration order, and the same list backs the adapter, so a
        // click position indexes it directly.
        val items = Fps.values().toList()
        val fpsAdapterFactory = { parent: ViewGroup, viewType: Int ->
            FpsViewHolder.newInstance(callbacks.context, parent, null) { _, position ->
                val fps = items[position]
                // Premium rates are locked outside premium mode, so the user gets the subscription
                // prompt tagged "fps_premium" and no rate is applied.
                if (fps.isPremium && callbacks.quaremexApp().isPremiumMode().not()) {
                    val premiumMessage = R.string.premium_subscription_template_message.getString(callbacks.context)
                    callbacks.showPremium(premiumMessage, "fps_premium")
                } else {
                    if (fps.showWarning) {
                        // Rates flagged with a warning apply only after the user confirms, and
                        // Cancel just closes the dialog, leaving both the rate and the bottom
                        // sheet as they were.
                        AlertDialog.Builder(callbacks.context, getAlertDialogTheme(callbacks.context))
                                .setTitle(R.string.experimental_feature.getString(callbacks.context))
                                .setMessage(R.string.high_fps_message.getString(callbacks.context))
                                .setPositiveButton(R.string.apply.getString(callbacks.context)) { dialog, _ ->
                                    fps.apply(callbacks.unityPlayer())
                                    callbacks.bottomSheetView().hide()
                                    dialog.dismiss()
                                }
                                .setNegativeButton(R.string.cancel) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .show()
                    } else {
                        // Rates without a warning apply at once and close the sheet.
                        fps.apply(callbacks.unityPlayer())
                        callbacks.bottomSheetView().hide()
                    }
                }
            }
        }
        val fpsLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(callbacks.context, LinearLayoutManager.HORIZONTAL, false)
        // getDimension returns the margin in pixels as a float, and toInt truncates it to whole
        // pixels for the spacing.
        val fpsItemDecoration: RecyclerView.ItemDecoration = EqualSpacingItemDecoration((callbacks.context.resources.getDimension(R.dimen.margin_8)).toInt(), 0)
        val fpsAdapterItem = ItemFactory.recyclerView(
                callbacks.context,
                null,
                layoutManager = fpsLayoutManager,
                items = items,
                isAnimationEnabled = false,
                factory = fpsAdapterFactory,
                decoration = fpsItemDecoration
        )
        return listOf(fpsAdapterItem)
    }
}
