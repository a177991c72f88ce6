/*
 * Base SuperAdapter click-listener plugin whose apply does nothing and whose recycle defers to the
 * interface default, so subclasses only handle clicks.
 */
package app.quaremex.androidbase1.utils.superadapterconfig.clicklisteners

import com.ravindrabarthwal.superadaptercore.base.ClickListenerPlugin
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter

abstract class GenericClickListener : ClickListenerPlugin {
    override fun recycle(superAdapter: SuperAdapter<*, *>) {
        super.recycle(superAdapter)
    }
    override fun apply(superAdapter: SuperAdapter<*, *>) {}
}
