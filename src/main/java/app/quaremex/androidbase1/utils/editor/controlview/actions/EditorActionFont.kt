package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.models.FontViewHolder
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.EqualSpacingItemDecoration
import app.quaremex.androidbase1.utils.Fonts
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.expanded.ItemFactory
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

/**
 * Returns sublist for Page Property Font.
 */
val fontAction: (EditorCallbacks) -> List<ExpandedItem> = {
    val list = Fonts.values().toList()
    listOf(ItemFactory.recyclerView(
        it.context,
        DVProperty.Font,
        LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false),
        list,
        false,
        { viewGroup: ViewGroup, viewType: Int ->
            FontViewHolder.newInstance(it.context,
                viewGroup,
                { view: View, position: Int ->
                    it.connector().setProperty(DVProperty.Font, list[position].id)
                })
        },
        EqualSpacingItemDecoration(it.context.resources.getDimension(R.dimen.margin_8).toInt(), 0)
    ))
}
