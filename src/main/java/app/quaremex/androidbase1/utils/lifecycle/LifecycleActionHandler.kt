/*
 * Callbacks that receive lifecycle events forwarded by LifecycleHandler.
 */
package app.quaremex.androidbase1.utils.lifecycle

interface LifecycleActionHandler {

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()
}
