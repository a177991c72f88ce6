// Stand-in for Unity's UnityPlayer (unity-classes.jar, not published): a plain FrameLayout with the lifecycle
// members the app forwards; no engine runs and nothing is rendered. It keeps the template JSON it is sent and
// the property values set on it, and answers the way the app's protocol (space/quaremex/dynamic_view: DVCommand,
// MessageActionType, Message, PropertyInfo) expects, through UnityAndroidBridge.callFromUnity on the main thread,
// later, as an engine answering from its next frame would:
//   (ready)                  -> ControllerInitialized
//   LoadTemplateJson(json)   -> TemplateLoaded "loaded", or "error: ..." when the JSON has no "layers" array
//   LoadSubTemplateJson      -> the sub-template's layers join the kept template
//   SetProperty({name,value})-> kept;  RequestProperty(name) -> PropertyInfo {name, last value set or ""}
//   RequestFullTemplateJson  -> TemplateData (the kept template JSON)
//   CaptureScreenshot        -> SavedImage (a placeholder PNG written to the cache dir)
//   StartPressed "Record..." -> VideoRenderEnded (a placeholder video file); StartPressed "" -> PreviewStateChanged "Playing"
//   RemoveWatermark("true")  -> watermarked = false
// Every message received is kept in order in `sent`.
// quit() ends nothing: the real player's quit() ends the hosting process, the stand-in leaves the app running.
package com.unity3d.player

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.InputEvent
import android.widget.FrameLayout
import app.quaremex.androidbase1.unity.utils.UnityAndroidBridge
import org.json.JSONObject
import java.io.File

open class UnityPlayer(context: Context) : FrameLayout(context) {

    init {
        files = context.cacheDir
        answer(CONTROLLER_INITIALIZED, "")
    }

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
        private const val CONTROLLER_INITIALIZED = 5
        private const val TEMPLATE_LOADED = 6
        private const val VIDEO_RENDER_ENDED = 8
        private const val SAVED_IMAGE = 9
        private const val PROPERTY_INFO = 10
        private const val TEMPLATE_DATA = 12
        private const val PREVIEW_STATE_CHANGED = 14

        private var files: File? = null

        /** The template JSON last loaded, with any sub-template layers added. */
        @Volatile
        var templateJson: String? = null
            private set

        /** The value last set for each property name since the template was loaded. */
        val properties: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

        @Volatile
        var watermarked = true
            private set

        /** Every message received, in order: (GameObject, method, argument). */
        val sent: MutableList<Triple<String, String, String>> = java.util.concurrent.CopyOnWriteArrayList()

        /** Java -> engine message (GameObject, method, argument), as the app's UnityAndroidBridge sends it. */
        @JvmStatic
        fun UnitySendMessage(gameObject: String, methodName: String, message: String) {
            sent.add(Triple(gameObject, methodName, message))
            when (methodName) {
                "LoadTemplateJson" -> {
                    val layers = try { JSONObject(message).optJSONArray("layers") } catch (e: Exception) { null }
                    if (layers != null) {
                        templateJson = message
                        properties.clear()
                        watermarked = true
                    }
                    answer(TEMPLATE_LOADED, if (layers != null) "loaded" else "error: template has no layers")
                }
                "LoadSubTemplateJson" -> templateJson?.let { kept ->
                    val template = JSONObject(kept)
                    val added = JSONObject(message).optJSONArray("layers") ?: return
                    for (i in 0 until added.length()) template.getJSONArray("layers").put(added.get(i))
                    templateJson = template.toString()
                }
                "SetProperty" -> JSONObject(message).let { properties[it.getString("name")] = it.optString("value") }
                "RequestProperty" -> answer(PROPERTY_INFO, JSONObject().put("name", message).put("value", properties[message] ?: "").toString())
                "RequestFullTemplateJson" -> answer(TEMPLATE_DATA, templateJson ?: "")
                "CaptureScreenshot" -> answer(SAVED_IMAGE, placeholder("unity_screenshot.png") {
                    Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
                })
                "StartPressed" -> if (message.startsWith("Record")) {
                    answer(VIDEO_RENDER_ENDED, placeholder(if (message == "RecordGif") "unity_recording.gif" else "unity_recording.mp4") {})
                } else {
                    answer(PREVIEW_STATE_CHANGED, "Playing")
                }
                "RemoveWatermark" -> watermarked = message != "true"
            }
        }

        private fun placeholder(name: String, write: (java.io.OutputStream) -> Unit): String {
            val file = File(files, name)
            file.outputStream().use(write)
            return file.absolutePath
        }

        private fun answer(action: Int, message: String) {
            val json = JSONObject().put("message", message).put("userMessage", "").put("action", action).put("stacktrace", "")
            Handler(Looper.getMainLooper()).post { UnityAndroidBridge.callFromUnity("receiveMessage_android", json.toString()) }
        }
    }
}
