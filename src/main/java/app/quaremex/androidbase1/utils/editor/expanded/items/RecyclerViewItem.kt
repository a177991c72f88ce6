/*
 * Wraps a RecyclerView found in the item's layout as an ExpandedItem and connects it to a
 * BaseAdapter built from an initial item list and a view-holder factory. The nested Builder
 * gathers the layout manager, items, animation flag, factory and optional item decoration. Its
 * build requires a layoutId other than -1 and a factory. Construction looks up the RecyclerView by
 * id, creates the adapter, then attaches the layout manager, adapter and decoration. Later lists
 * go through setData, which delegates to the adapter together with the RecyclerView.
 */
package app.quaremex.androidbase1.utils.editor.expanded.items

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem

class RecyclerViewItem<T : Any, VH: BaseViewHolder<T>> private constructor(
    context: Context,
    layoutId: Int,
    property: DVProperty?,
    viewInitializer: ((view: View) -> Unit)?,
    items: List<T>,
    isAnimationEnabled: Boolean = false,
    factory: (parent: ViewGroup, viewType: Int) -> VH,
    layoutManager: RecyclerView.LayoutManager,
    itemDecoration: RecyclerView.ItemDecoration?
) : ExpandedItem(context, layoutId, property, viewInitializer) {

    private val recyclerView: RecyclerView
    private var adapter: BaseAdapter<T, VH>

    init {
        // The inflated layout must contain a view with id recyclerview; otherwise construction
        // fails with IllegalStateException.
        recyclerView = view.findViewById(R.id.recyclerview) ?: throw(IllegalStateException("Unable to find recyclerview in the layout"))
        adapter = BaseAdapter(context, items, isAnimationEnabled, factory)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // A null decoration means none is added.
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration)
        }
    }

    /**
     * Replaces the shown items by delegating to BaseAdapter.setData, which also receives the
     * RecyclerView.
     */
    fun setData(subItems: List<T>) {
        adapter.setData(subItems, recyclerView)
    }

    /**
     * Left empty: this item does not react to observed values.
     */
    override fun onObserverUpdate(value: String) {
    }

    /**
     * Left empty; nothing is released when the item is recycled.
     */
    override fun recycle() {
    }

    class Builder<T : Any, VH: BaseViewHolder<T>>(
        context: Context,
        property: DVProperty?
    ): ExpandedItemBuilder(context, property) {
        /**
         * Defaults to a horizontal, non-reversed LinearLayoutManager created with the builder's
         * context.
         */
        private var layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        /**
         * An empty default list lets the item be built without initial data.
         */
        private var items: List<T> = emptyList()
        private var isAnimationEnabled = false
        private var factory: ((parent: ViewGroup, viewType: Int) -> VH)? = null
        private var itemDecoration: RecyclerView.ItemDecoration? = null

        fun withLayoutManager(layoutManager: RecyclerView.LayoutManager): Builder<T, VH> {
            this.layoutManager = layoutManager
            return this
        }


        /**
         * Replaces, rather than appends to, any list set earlier.
         */
        fun addItems(items: List<T>): Builder<T, VH> {
            this.items = items
            return this
        }

        fun enableAnimation(enable: Boolean): Builder<T, VH> {
            this.isAnimationEnabled = enable
            return this
        }

        fun withViewHolderFactory(factory: (parent: ViewGroup, viewType: Int) -> VH): Builder<T, VH> {
            this.factory = factory
            return this
        }

        fun decorateItemsUsing(decoration: RecyclerView.ItemDecoration?): Builder<T, VH> {
            this.itemDecoration = decoration
            return this
        }

        /**
         * The factory is the only builder value without a usable default, so it and layoutId are
         * the two checks; a layoutId of -1 is treated as unset.
         */
        override fun build(): RecyclerViewItem<T, VH> {
            if (layoutId == -1) {
                throw(IllegalStateException("layoutId can not be empty."))
            }
            if (factory == null) {
                throw(IllegalStateException("Factory can not be null."))
            }
            // factory!! cannot throw after the null check above; it is needed because a mutable
            // property does not smart-cast.
            return RecyclerViewItem<T, VH>(context, layoutId, property, viewInitializer, items, isAnimationEnabled, factory!!, layoutManager, itemDecoration)
        }
    }
}
