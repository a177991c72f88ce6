/*
 * Builds the editor's audio panel as one horizontal recycler view item bound to DVProperty.Audio,
 * listing every Audios enum value. The same list goes both to the item factory and to
 * AudioRecyclerViewItem, so the position of a click indexes into exactly the entries on screen.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import androidx.recyclerview.widget.LinearLayoutManager

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.Audios
import app.quaremex.androidbase1.utils.EqualSpacingItemDecoration
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.expanded.ItemFactory
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal object audioAction : (EditorCallbacks) -> List<ExpandedItem> {

    override fun invoke(callbacks: EditorCallbacks): List<ExpandedItem> {


        // The enum's declaration order sets the display order and therefore what each clicked
        // position means.
        val audios: List<Audios> = Audios.values().toList()


        // Items are spaced by the margin_8 dimension truncated to whole pixels, with no vertical
        // spacing, and item animation is turned off.
        return listOf(

                ItemFactory.recyclerView(
                        context = callbacks.context,
                        property = DVProperty.Audio,
                        layoutManager = LinearLayoutManager(callbacks.context, LinearLayoutManager.HORIZONTAL, false),
                        items = audios,
                        isAnimationEnabled = false,
                        factory = AudioRecyclerViewItem(callbacks, audios),
                        decoration = EqualSpacingItemDecoration(callbacks.context.resources.getDimension(R.dimen.margin_8).toInt(), 0)

                )

        )
    }

}
