/*
 * Declares a read-only holder that exposes one context value of covariant type T.
 */
package app.quaremex.androidbase1.space.quaremex.utils.context

interface ContextHolder<out T> {
    val context: T
}
