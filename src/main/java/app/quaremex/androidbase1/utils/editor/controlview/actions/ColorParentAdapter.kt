package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.content.Context
import android.view.View

import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

import kotlin.jvm.internal.Ref

class ColorParentAdapter internal constructor(private val callbacks: EditorCallbacks, private val items: List<*>, private val subItems: Ref.ObjectRef<List<String>>, private val recyclerViewItem: Ref.ObjectRef<ColorRecyclerViewItem?>, context: Context, list: List<String>, listener: (View, Int) -> Unit) : BaseAdapter<String, BaseViewHolder<String>>(context, list, listener = listener) {

    /**
     * Position 0 gets view type 0 and every later position gets type 1, so only the first cell's
     * type differs.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }


}
