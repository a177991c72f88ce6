// Stand-in for SuperAdapter core's LinearLayoutManagerPlugin: gives the adapter's RecyclerView a
// LinearLayoutManager.
package com.ravindrabarthwal.superadaptercore.plugins.layoutmanagers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperPlugin

class LinearLayoutManagerPlugin(
    private val orientation: Int = RecyclerView.HORIZONTAL,
    private val reverse: Boolean = false
) : SuperPlugin {
    override fun apply(superAdapter: SuperAdapter<*, *>) {
        val rv = superAdapter.recyclerView ?: return
        rv.layoutManager = LinearLayoutManager(rv.context, orientation, reverse)
    }
}
