/*
 * Defines a leveled logging and analytics front end and leaves the actual sinks to subclasses.
 * Each level has three overloads (message, message with throwable, throwable alone), and every
 * overload passes through a private helper for that level into prepareLog with the level's
 * priority; prepareLog then calls the abstract log. Analytics take a typed path: analytics turns
 * LogParams keys into strings and forwards them to the abstract logAnalytics. A subclass must
 * supply the priority values, the stack trace formatting and both sinks.
 */
package app.quaremex.androidbase1.space.quaremex.utils.logging

import app.quaremex.androidbase1.space.quaremex.QuaremexApplication

abstract class Logger(
    protected val quaremexApplication: QuaremexApplication
) {
    /**
     * The base class never reads these numbers itself; it only hands them unchanged to log.
     */
    protected abstract val verbosePriority: Int
    protected abstract val debugPriority: Int
    protected abstract val infoPriority: Int
    protected abstract val warnPriority: Int
    protected abstract val errorPriority: Int
    protected abstract val wtfPriority: Int

    abstract fun getStackTraceString(t: Throwable): String

    fun v(message: String) {
        verbose(message, null)
    }

    fun v(message: String, t: Throwable) {
        verbose(message, t)
    }

    fun v(t: Throwable) {
        verbose(null, t)
    }

    private fun verbose(message: String?, t: Throwable?) {
        prepareLog(verbosePriority, message, t)
    }

    fun d(message: String) {
        debug(message, null)
    }

    fun d(message: String, t: Throwable) {
        debug(message, t)
    }

    fun d(t: Throwable) {
        debug(null, t)
    }

    private fun debug(message: String?, t: Throwable?) {
        prepareLog(debugPriority, message, t)
    }

    fun i(message: String) {
        info(message, null)
    }

    fun i(message: String, t: Throwable) {
        info(message, t)
    }

    fun i(t: Throwable) {
        info(null, t)
    }

    private fun info(message: String?, t: Throwable?) {
        prepareLog(infoPriority, message, t)
    }

    fun w(message: String) {
        warn(message, null)
    }

    fun w(message: String, t: Throwable) {
        warn(message, t)
    }

    fun w(t: Throwable) {
        warn(null, t)
    }

    private fun warn(message: String?, t: Throwable?) {
        prepareLog(warnPriority, message, t)
    }

    fun e(message: String) {
        error(message, null)
    }

    fun e(message: String, t: Throwable) {
        error(message, t)
    }

    fun e(t: Throwable) {
        error(null, t)
    }

    private fun error(message: String?, t: Throwable?) {
        prepareLog(errorPriority, message, t)
    }

    fun wtf(message: String) {
        whatATerribleFailure(message, null)
    }

    fun wtf(message: String, t: Throwable) {
        whatATerribleFailure(message, t)
    }

    fun wtf(t: Throwable) {
        whatATerribleFailure(null, t)
    }

    private fun whatATerribleFailure(message: String?, t: Throwable?) {
        prepareLog(wtfPriority, message, t)
    }

    /**
     * A null or empty message is replaced by the throwable's stack trace text. With no throwable
     * either, nothing is logged, so d("") returns silently while d("", ex) logs the trace. The
     * throwable still goes to log even after its trace has become the message.
     */
    private fun prepareLog(priority: Int, message: String?, throwable: Throwable?) {
        val newMessage =
            if (message.isNullOrEmpty()) {
                if (throwable == null) return
                getStackTraceString(throwable)
            } else message
        log(priority, newMessage, throwable)
    }

    abstract fun log(priority: Int, message: String, throwable: Throwable?)

    abstract fun setUserIdForAnalytics(id: String)
    abstract fun logAnalytics(
        ev: LogEvent,
        ev_prefix: String = "",
        ev_suffix: String = "",
        params: Map<String, Any?> = mapOf(),
        exception: Exception? = null
    )


    /**
     * Converts each LogParams key to its event string before delegating, so Value becomes the key
     * "Value"; the prefix, suffix and exception pass through untouched.
     */
    fun analytics(
        ev: LogEvent,
        ev_prefix: String = "",
        ev_suffix: String = "",
        params: Map<LogParams, Any?> = mapOf(),
        exception: Exception? = null
    ) = logAnalytics(
        ev,
        ev_prefix,
        ev_suffix,
        params.mapKeys { it.key.event },
        exception
    )
}
