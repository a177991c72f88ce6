/*
 * Links a DynamicView with its Unity side in both directions. Outgoing calls take a DVCommand's
 * object name, method name and message string and pass them to the view bridge's unitySendMessage.
 * Incoming JSON is decoded into a Message and dispatched by its action, either to view callbacks
 * or to the app logger. Property updates are sent as encoded PropertyInfo and also logged as
 * analytics events. The connector keeps the view and that view's app, and construction throws if
 * the view has no app.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

import app.quaremex.androidbase1.space.quaremex.QuaremexApplication
import app.quaremex.androidbase1.space.quaremex.QuaremexException
import app.quaremex.androidbase1.space.quaremex.utils.generic.DVJsonHelper
import app.quaremex.androidbase1.space.quaremex.utils.logging.LogEvent
import app.quaremex.androidbase1.space.quaremex.utils.logging.LogParams
import org.json.JSONObject

class Connector private constructor(private val dynamicView: DynamicView) {

    companion object {
        const val TAG = "DynamicViewUnityConnector"

        /** The view's own connector, also for a view made when the editor opens again in the same process. */
        fun getInstance(dynamicView: DynamicView) = Connector(dynamicView)
    }

    /**
     * Construction fails at once if the view has no app, so every later quaremex access is non-null.
     */
    private var quaremex: QuaremexApplication = dynamicView.app ?: throw NullPointerException()

    // region property setters and getters

    fun setProperty(prop: DVProperty, message: String? = null) {
        // A null value with no message is only logged as an error; the property is still converted
        // and sent.
        if (prop.value == null && message == null) quaremex.logger.e(java.lang.IllegalArgumentException("setProperty: DVProperty.value can not be null."))
        // info() gives the PropertyInfo form that is sent; a non-null message then overrides its
        // value.
        setProperty(prop.info(), message)
    }

    private fun setProperty(prop: PropertyInfo, message: String? = null) {
        // Writing into the given object means the encoded JSON and the analytics value both carry
        // the message.
        if (message != null) prop.value = message
        sendCommand(DVCommand.SetProperty, DVJsonHelper.encodeToString(PropertyInfo.serializer(), prop))
        // The property name becomes the event suffix, so each property is reported as its own
        // event.
        quaremex.logger.analytics(LogEvent.SetDynamicViewProperty, ev_suffix = prop.name, params = mapOf( LogParams.Value to prop.value))
    }

    // endregion



    // region send message to unity

    fun loadTemplateJSON(js: String, subtemplate: Boolean) {
        // This is logged as an error only for a full template load outside LOADING; the command is
        // sent in every case.
        if (dynamicView.state != DynamicViewState.LOADING && !subtemplate) quaremex.logger.e(QuaremexException("Project already loaded, this shouldn't have been called"))
        // The subtemplate flag picks between the two init commands, and the JSON goes through as
        // the message.
        sendCommand(if (subtemplate) DVCommand.InitSubTemplateJson else DVCommand.InitTemplateJson, js)
    }

    private fun sendMessageToUnity(obj: String, func: String, par: String) {
        dynamicView.bridge.unitySendMessage(obj, func, par)
    }

    fun sendCommand(command: DVCommand, message: String? = "") {
        // The message is stored on the command object and stays there between calls, so after
        // sendCommand(c, "x") a later sendCommand(c) with the blank default sends "x" again.
        if (message != null && !message.isBlank()) command.message = message
        if (command.message != null) {
            this@Connector.sendMessageToUnity(command.uObject.objectName, command.methodName, command.message!!)
        }
        else {
            // Reached only when nothing is passed and the command holds no earlier message.
            throw IllegalArgumentException("Specify a message string")
        }
    }

    // endregion

    // region receive message from unity

    fun receiveMessage_android(json: String) {
        // A decode failure here is not caught and goes to the caller.
        val message = DVJsonHelper.decodeFromString(Message.serializer(), json)
        when (message.action) {
            MessageActionType.Message -> {
                // The user message and stacktrace are joined with no separator between them.
                quaremex.logger.i("DynamicViewUnityConnector_MESS: ${message.message} ${message.userMessage}${message.stacktrace}")
            }
            MessageActionType.HandledError -> {
                // Handled errors and warnings are logged at warning level; unknown errors are
                // logged as errors.
                quaremex.logger.w(message.exception())
            }
            MessageActionType.UnknownError -> {
                quaremex.logger.e(message.exception())
            }
            MessageActionType.Warning -> {
                quaremex.logger.w(message.exception())
            }
            MessageActionType.ControllerInitialized -> {
                // Unity reports that its controller is ready, and the view then sets itself up.
                dynamicView.initializeController()
            }
            MessageActionType.SetSelected -> {
                val selection = DVJsonHelper.decodeFromString(AnimationObjectMessage.serializer(), message.message)
                // The view receives a two-item list: the object type first, then its property
                // list.
                dynamicView.componentSelected(selection.let { l -> listOf(l.type, l.properties)} )
                // Every selection marks the project unsaved, even when nothing was edited.
                dynamicView.project.state = DynamicViewProjectState.UNSAVED
            }
            MessageActionType.TemplateLoaded -> {
                // Any text containing lowercase "error" is treated as a failed load and passed on
                // as an exception; otherwise the exception is null.
                val exception = if (message.message.contains("error")) QuaremexException(message.message) else null
                dynamicView.loadProject(message.message, exception)
            }
            MessageActionType.VideoRenderEnded -> {
                dynamicView.renderingCompleted(message.message)
            }
            MessageActionType.SavedImage -> {
                dynamicView.imageRenderingCompleted(message.message)
            }
            MessageActionType.PropertyInfo -> {
                val info = DVJsonHelper.decodeFromString(PropertyInfo.serializer(), message.message)
                dynamicView.onPropertyInfo(info)
            }
            MessageActionType.TemplateSaved -> {
                TODO()
            }
            MessageActionType.TemplateData -> {
                dynamicView.updateTemplateData(message.message)
            }
            MessageActionType.ImageChanged -> {
                quaremex.logger.d(message.message)
            }
            MessageActionType.ImageRenderStarted -> {
                quaremex.logger.d(message.message)
            }
            MessageActionType.PreviewStateChanged -> {
                // Any other text, including an empty one, maps to LOADED.
                val newState = when (message.message) {
                    "Playing" -> DynamicViewState.PREVIEWING
                    "Paused" -> DynamicViewState.PREVIEWING_PAUSED
                    else -> DynamicViewState.LOADED
                }
                // The state is assigned only when it differs, so a repeated report leaves it
                // untouched.
                if (dynamicView.state != newState) {
                    dynamicView.state = newState
                }
                quaremex.logger.d(message.message)
            }
            MessageActionType.OpenDialog -> {
                try {
                    // Malformed JSON or a failure inside onOpenDialog is logged as a warning and
                    // not thrown.
                    val obj = JSONObject(message.message)
                    dynamicView.onOpenDialog(obj)
                }
                catch (e: Exception) {
                    quaremex.logger.w(e)
                }
            }
            else -> {}
        }
    }

    // endregion

}
