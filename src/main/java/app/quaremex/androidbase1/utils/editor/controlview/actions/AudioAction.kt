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

    override fun invoke(it: EditorCallbacks): List<ExpandedItem> {


        // The recycler and the click handler get this same list, so click positions follow enum
        // order, Browse included.
        val audios: List<Audios> = Audios.values().toList()


        // This builds a horizontal row whose spacing comes from margin_8, converted to whole
        // pixels by toInt truncation.
        return listOf(

                ItemFactory.recyclerView(
                        context = it.context,
                        property = DVProperty.Audio,
                        layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false),
                        items = audios,
                        isAnimationEnabled = false,
                        factory = AudioRecyclerViewItem(it, audios),
                        decoration = EqualSpacingItemDecoration(it.context.resources.getDimension(R.dimen.margin_8).toInt(), 0)

                )

        )
    }

}
