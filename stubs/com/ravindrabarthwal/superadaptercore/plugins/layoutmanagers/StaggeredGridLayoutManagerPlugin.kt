// Stand-in for SuperAdapter core's StaggeredGridLayoutManagerPlugin: gives the adapter's RecyclerView a
// StaggeredGridLayoutManager.
package com.ravindrabarthwal.superadaptercore.plugins.layoutmanagers

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperPlugin

class StaggeredGridLayoutManagerPlugin(
    private val spanCount: Int = 2,
    private val orientation: Int = RecyclerView.VERTICAL
) : SuperPlugin {
    override fun apply(superAdapter: SuperAdapter<*, *>) {
        superAdapter.recyclerView?.layoutManager = StaggeredGridLayoutManager(spanCount, orientation)
    }
}
