// Stand-in for SuperAdapter core's ClickListenerPlugin: the holders look it up among the plugins and hand it
// their clicks; true means the click was handled.
package com.ravindrabarthwal.superadaptercore.base

import android.view.View
import com.ravindrabarthwal.superadaptercore.item.SuperItem

interface ClickListenerPlugin : SuperPlugin {
    fun <T : SuperItem> onClick(view: View, position: Int, model: T, superAdapter: SuperAdapter<*, *>): Boolean
}
