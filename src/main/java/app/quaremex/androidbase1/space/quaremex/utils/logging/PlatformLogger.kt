/*
 * Sends Logger text output to Timber and analytics events to Firebase Analytics. Level priorities
 * reuse the android.util.Log constants. Analytics parameters and any exception are packed into a
 * Bundle and logged under a concatenated event name.
 */
package app.quaremex.androidbase1.space.quaremex.utils.logging

import android.content.Context
import android.util.Log

import app.quaremex.androidbase1.space.quaremex.QuaremexApplication
import app.quaremex.androidbase1.utils.addExceptionToBundle
import app.quaremex.androidbase1.utils.paramsToBundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.io.PrintWriter
import java.io.StringWriter

import timber.log.Timber

class PlatformLogger(
    quaremexApplication: QuaremexApplication
) : Logger(quaremexApplication) {
    override val verbosePriority = Log.VERBOSE
    override val debugPriority = Log.DEBUG
    override val infoPriority = Log.INFO
    override val warnPriority = Log.WARN
    override val errorPriority = Log.ERROR
    override val wtfPriority: Int = Log.ASSERT

    /**
     * Prints the trace into an in-memory writer; flushing before toString ensures buffered text
     * reaches the StringWriter.
     */
    override fun getStackTraceString(t: Throwable): String {
        val sw = StringWriter(256)
        val pw = PrintWriter(sw, false)
        t.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    override fun log(priority: Int, message: String, throwable: Throwable?) {
        Timber.log(priority, throwable, "PlatformLogger: $message")
    }

    override fun logAnalytics(
        ev: LogEvent,
        ev_prefix: String,
        ev_suffix: String,
        params: Map<String, Any?>,
        exception: Exception?
    ) {
        // Null values become the text "null" before bundling.
        val bundle = addExceptionToBundle(
            paramsToBundle(params.mapValues { it.value ?: "null" }),
            exception
        )
        // Prefix, event string and suffix are joined directly, so SetDynamicViewProperty with
        // suffix "color" gives "set_property_color".
        firebaseAnalytics().logEvent("${ev_prefix}${ev.event}$ev_suffix", bundle)
    }

    override fun setUserIdForAnalytics(id: String) {
        firebaseAnalytics().apply {
            setUserId(id)
        }
    }

    /**
     * Fetched on every call from the application's context.
     */
    private fun firebaseAnalytics(): FirebaseAnalytics = FirebaseAnalytics.getInstance(
        quaremexApplication.context as Context
    )
}
