// Stand-in for SuperAdapter core's SuperItemProperties: the layout, view type and holder of one kind of item.
package com.ravindrabarthwal.superadaptercore.item

import android.view.View
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperViewHolder

interface SuperItemProperties {
    val layoutId: Int
    fun viewType(): Int
    fun <T : SuperItem, VH : SuperViewHolder<T>> getViewHolder(view: View, superAdapter: SuperAdapter<T, VH>): VH
}
