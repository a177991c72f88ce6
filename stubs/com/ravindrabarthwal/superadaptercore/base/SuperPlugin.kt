// Stand-in for SuperAdapter core's SuperPlugin: a piece of adapter behaviour, applied once the adapter has its
// RecyclerView (SuperAdapter.applyPlugins) and released by SuperAdapter.recycle.
package com.ravindrabarthwal.superadaptercore.base

interface SuperPlugin {
    fun apply(superAdapter: SuperAdapter<*, *>)

    fun recycle(superAdapter: SuperAdapter<*, *>) {}
}
