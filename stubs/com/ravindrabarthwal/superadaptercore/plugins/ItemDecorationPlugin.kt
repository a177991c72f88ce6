// Stand-in for SuperAdapter core's ItemDecorationPlugin: adds an item decoration to the adapter's RecyclerView.
package com.ravindrabarthwal.superadaptercore.plugins

import androidx.recyclerview.widget.RecyclerView
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperPlugin

class ItemDecorationPlugin(private val itemDecoration: RecyclerView.ItemDecoration) : SuperPlugin {
    private var attachedTo: RecyclerView? = null

    override fun apply(superAdapter: SuperAdapter<*, *>) {
        attachedTo?.removeItemDecoration(itemDecoration)
        attachedTo = superAdapter.recyclerView?.also { it.addItemDecoration(itemDecoration) }
    }

    override fun recycle(superAdapter: SuperAdapter<*, *>) {
        attachedTo?.removeItemDecoration(itemDecoration)
        attachedTo = null
    }
}
