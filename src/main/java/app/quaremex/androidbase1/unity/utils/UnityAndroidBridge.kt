package app.quaremex.androidbase1.unity.utils

import app.quaremex.androidbase1.space.quaremex.QuaremexApplication
import app.quaremex.androidbase1.space.quaremex.dynamic_view.UnityBridge
import app.quaremex.androidbase1.unity.DLUnityView

import com.unity3d.player.UnityPlayer

import java.lang.ref.WeakReference

/**
 * Messages to Unity go out through UnityPlayer.UnitySendMessage; messages from Unity come in
 * through [callFromUnity], which hands them to the view's Connector. The bridge built last is the
 * one Unity talks to.
 */
class UnityAndroidBridge(private val view: DLUnityView) : UnityBridge {

    override val app: QuaremexApplication
        get() = view.app

    init {
        current = WeakReference(this)
    }

    override fun unitySendMessage(objectName: String, func: String, par: String) {
        UnityPlayer.UnitySendMessage(objectName, func, par)
    }

    override fun unityReceiveMessage(message: String) {
        view.connector.receiveMessage_android(message)
    }

    companion object {
        @Volatile
        private var current: WeakReference<UnityAndroidBridge>? = null

        /**
         * Unity's side calls this with the Android method it invokes and its one string argument.
         * "unityReceiveMessage" (or the Connector's "receiveMessage_android") delivers the message;
         * any other method name throws, as a missing Java method would. With no live bridge the
         * message is dropped.
         */
        @JvmStatic
        fun callFromUnity(method: String, message: String) {
            when (method) {
                "unityReceiveMessage", "receiveMessage_android" -> current?.get()?.unityReceiveMessage(message)
                else -> throw IllegalArgumentException("No Android method $method for Unity")
            }
        }
    }
}
