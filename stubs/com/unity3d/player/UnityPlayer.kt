// Stand-in for Unity's UnityPlayer (unity-classes.jar, not published): a plain FrameLayout with the lifecycle
// members the app forwards; no engine runs behind it.
package com.unity3d.player

import android.content.Context
import android.content.res.Configuration
import android.view.InputEvent
import android.widget.FrameLayout

open class UnityPlayer(context: Context) : FrameLayout(context) {

    fun quit() {}
    fun pause() {}
    fun resume() {}
    fun start() {}
    fun stop() {}
    fun lowMemory() {}
    fun configurationChanged(newConfig: Configuration) {}
    fun windowFocusChanged(hasFocus: Boolean) {}

    /** Key and motion events: none is consumed. */
    fun injectEvent(event: InputEvent): Boolean = false

    companion object {
        /** Every message the app sent, in order, as (GameObject, method, argument). */
        val sent = java.util.concurrent.CopyOnWriteArrayList<Triple<String, String, String>>()

        /**
         * Java -> engine message (GameObject, method, argument), as the app's UnityAndroidBridge sends it.
         * The stand-in engine's answers are still to be defined (by the lead); they belong here.
         */
        fun UnitySendMessage(gameObject: String, methodName: String, message: String) {
            sent.add(Triple(gameObject, methodName, message))
            // Answering behaviour to be defined.
        }
    }
}
