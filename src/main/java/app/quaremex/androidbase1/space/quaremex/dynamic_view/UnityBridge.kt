/*
 * Declares a messaging contract: send a string to a named object's function, receive a message
 * string, and expose the application.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

import app.quaremex.androidbase1.space.quaremex.QuaremexApplication

interface UnityBridge {
    val app: QuaremexApplication
    fun unitySendMessage(objectName: String, func: String, par: String)
    fun unityReceiveMessage(message: String)
}
