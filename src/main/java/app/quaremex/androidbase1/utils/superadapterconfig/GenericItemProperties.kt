/*
 * Lists the item kinds the generic adapter can show, each tied to a layout. It also maps a view
 * type number back to its kind and builds the matching view holder.
 */
package app.quaremex.androidbase1.utils.superadapterconfig

import android.view.View
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.viewholders.TagSuperViewHolder
import app.quaremex.androidbase1.viewholders.TemplateSuperViewHolder
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperViewHolder
import com.ravindrabarthwal.superadaptercore.item.SuperItem
import com.ravindrabarthwal.superadaptercore.item.SuperItemProperties

enum class GenericItemProperties(override val layoutId: Int) : SuperItemProperties {

    TAG(R.layout.category_list_item),
    TEMPLATE(R.layout.item_template);

    /**
     * The ordinal is the view type, so TAG is 0 and TEMPLATE is 1. Reordering the entries
     * renumbers them.
     */
    override fun viewType(): Int = ordinal

    override fun <T: SuperItem, VH : SuperViewHolder<T>> getViewHolder(
        view: View,
        superAdapter: SuperAdapter<T, VH>
    ): VH {
        return (when (this) {
            TAG -> TagSuperViewHolder(view, superAdapter)
            TEMPLATE -> TemplateSuperViewHolder(view, superAdapter)
            else -> throw IllegalStateException(
                "Can not create viewholder for $name. Implementation needed."
            )
        }) as VH
    }

    companion object {

        /**
         * Inverse of viewType. A number outside 0 until the entry count throws
         * ArrayIndexOutOfBoundsException.
         */
        fun get(position: Int): SuperItemProperties = values()[position]
    }
}
