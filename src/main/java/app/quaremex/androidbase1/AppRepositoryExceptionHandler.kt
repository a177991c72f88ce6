/*
 * Logs uncaught coroutine exceptions as warnings through the app logger, which it reaches via the
 * repository.
 */
package app.quaremex.androidbase1

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The caller supplies the context key, so the element is stored under whatever key it passes.
 */
class AppRepositoryExceptionHandler(key: CoroutineContext.Key<*>, private val repository: AppRepository) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        repository.quaremexApp.logger.w(exception)
    }
}
