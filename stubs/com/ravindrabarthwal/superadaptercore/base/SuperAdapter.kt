// Stand-in for SuperAdapter core's SuperAdapter: a ListAdapter whose items name their own layout and holder
// (SuperItem.itemProperties) and whose extra behaviour (layout manager, decoration, clicks, scrolling, players)
// comes from plugins.
package com.ravindrabarthwal.superadaptercore.base

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ravindrabarthwal.superadaptercore.SuperViewHolderFactory
import com.ravindrabarthwal.superadaptercore.item.SuperItem

abstract class SuperAdapter<T : SuperItem, VH : SuperViewHolder<T>> : ListAdapter<T, VH>(ItemDiff<T>()) {

    abstract val context: Context
    abstract val plugins: List<SuperPlugin>
    abstract val superItems: List<T>
    abstract val superViewHolderFactory: SuperViewHolderFactory

    var recyclerView: RecyclerView? = null

    /** Holders detached since their last bind: RecyclerView re-attaches cached views without binding them. */
    private val unbound = mutableSetOf<VH>()

    val layoutManager: RecyclerView.LayoutManager?
        get() = recyclerView?.layoutManager

    fun getItemAt(position: Int): T = getItem(position)

    /** Plugins attach themselves to [recyclerView] in list order. */
    fun applyPlugins(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        plugins.forEach { it.apply(this) }
    }

    /** Plugins let go of what they hold (listeners, players); may be called more than once. */
    open fun recycle() {
        plugins.forEach { it.recycle(this) }
    }

    override fun getItemViewType(position: Int): Int = getItem(position).itemProperties().viewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        superViewHolderFactory.create(parent, viewType, this)

    override fun onBindViewHolder(holder: VH, position: Int) {
        unbound.remove(holder)
        holder.bind(getItem(position))
    }

    override fun onViewAttachedToWindow(holder: VH) {
        val position = holder.adapterPosition
        if (unbound.remove(holder) && position != RecyclerView.NO_POSITION) holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: VH) {
        unbound.remove(holder)
        holder.recycled()
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        unbound.add(holder)
        holder.detached()
    }

    private class ItemDiff<T : SuperItem> : DiffUtil.ItemCallback<T>() {
        override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem.isSame(newItem)
        override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem.hasSameContents(newItem)
    }
}
