package app.quaremex.androidbase1.utils

/**
 * LiveData content that is handled once: contentIfNotHandled gives it to the first reader only,
 * so a re-delivered value (after a configuration change) is not acted on twice.
 */
open class Event<out T>(private val content: T) {
    private var hasBeenHandled = false

    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
}
