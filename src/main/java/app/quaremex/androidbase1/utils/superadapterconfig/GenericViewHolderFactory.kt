/*
 * Creates view holders for the generic adapter by turning the view type back into a
 * GenericItemProperties entry, inflating that entry's layout into the parent and asking the entry
 * for the holder.
 */
package app.quaremex.androidbase1.utils.superadapterconfig

import android.view.ViewGroup
import com.ravindrabarthwal.superadaptercore.SuperViewHolderFactory
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperViewHolder
import com.ravindrabarthwal.superadaptercore.item.SuperItem

class GenericViewHolderFactory : SuperViewHolderFactory {

    override fun <T : SuperItem, VH : SuperViewHolder<T>> create(
        parent: ViewGroup, viewType: Int, superAdapter: SuperAdapter<T, VH>
    ): VH {
        // Expects view types produced by GenericItemProperties.viewType.
        val superItemProperties = GenericItemProperties.get(viewType)
        val itemView = inflate(parent, superItemProperties.layoutId)
        return superItemProperties.getViewHolder(itemView, superAdapter)
    }
}
