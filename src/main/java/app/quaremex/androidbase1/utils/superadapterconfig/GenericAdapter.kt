/*
 * A SuperAdapter whose context, plugins, items and view-holder factory are all passed in. It shows
 * the given item list as soon as it is constructed.
 */
package app.quaremex.androidbase1.utils.superadapterconfig

import android.content.Context
import com.ravindrabarthwal.superadaptercore.SuperViewHolderFactory
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperPlugin
import com.ravindrabarthwal.superadaptercore.base.SuperViewHolder
import com.ravindrabarthwal.superadaptercore.item.SuperItem

class GenericAdapter(
    override val context: Context,
    override val plugins: List<SuperPlugin>,
    override val superItems: List<SuperItem>,
    override val superViewHolderFactory: SuperViewHolderFactory
) : SuperAdapter<SuperItem, SuperViewHolder<SuperItem>>() {

    init {
        // The overriding constructor properties are already set here, so superItems holds the
        // passed list.
        submitList(superItems)
    }
}
