/*
 * Observes an AndroidX lifecycle and forwards each start, resume, pause, stop and destroy event to
 * the given action handler. It registers itself with the constructor's lifecycle as soon as it is
 * created.
 */
package app.quaremex.androidbase1.utils.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class LifecycleHandler(
    private val actionHandler: LifecycleActionHandler,
    lifecycle: Lifecycle
) : LifecycleObserver {

    init {
        lifecycle.addObserver(this)
    }

    /**
     * Lets the same handler also observe another lifecycle, so events from every registered owner
     * reach the one action handler.
     */
    fun registerLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(this@LifecycleHandler)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        actionHandler.onStart()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        actionHandler.onResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        actionHandler.onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        actionHandler.onStop()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        actionHandler.onDestroy()
    }
}
