// Stand-in for SuperAdapter core's SuperItem (com.ravindrabarthwal.superadapter:superadapter-core, not served):
// an item that names its own layout/holder and tells the adapter's differ how to compare it.
package com.ravindrabarthwal.superadaptercore.item

interface SuperItem {
    fun itemProperties(): SuperItemProperties
    fun spanCount(): Int
    fun isSame(newItem: SuperItem): Boolean
    fun hasSameContents(newItem: SuperItem): Boolean
}
