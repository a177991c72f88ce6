/*
 * Holds a serializable message with its action type and stack trace, and turns it into an
 * exception whose text ends with the stack trace in braces.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

import kotlinx.serialization.Serializable

@Serializable
data class Message(var message: String, var userMessage: String, var action: MessageActionType, var stacktrace: String) {

    fun exception(): Exception {
        return UnityMessageException(message, userMessage, stacktrace)
    }

    /**
     * The cause is a new Throwable whose message is the stack trace text.
     */
    inner class UnityMessageException(message: String, userMessage: String, stacktrace: String) : Exception(("$message Stacktrace:{" + stacktrace + "}"), Throwable(stacktrace))

}
