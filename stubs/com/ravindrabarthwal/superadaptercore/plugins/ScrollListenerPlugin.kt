// Stand-in for SuperAdapter core's ScrollListenerPlugin: passes the RecyclerView's scroll-state changes to
// onScrollStateChange together with the adapter.
package com.ravindrabarthwal.superadaptercore.plugins

import androidx.recyclerview.widget.RecyclerView
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperPlugin

abstract class ScrollListenerPlugin : SuperPlugin {
    private var attached: Pair<RecyclerView, RecyclerView.OnScrollListener>? = null

    open fun onScrollStateChange(recyclerView: RecyclerView, newState: Int, superAdapter: SuperAdapter<*, *>) {}

    override fun apply(superAdapter: SuperAdapter<*, *>) {
        recycle(superAdapter)
        val rv = superAdapter.recyclerView ?: return
        val listener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) =
                onScrollStateChange(recyclerView, newState, superAdapter)
        }
        rv.addOnScrollListener(listener)
        attached = rv to listener
    }

    override fun recycle(superAdapter: SuperAdapter<*, *>) {
        attached?.let { (rv, listener) -> rv.removeOnScrollListener(listener) }
        attached = null
    }
}
