/*
 * Checks both directions of the bridge between the Unity engine and DLUnityView. Incoming messages
 * are built in the JSON envelope Unity sends and passed through UnityAndroidBridge.callFromUnity,
 * and the view's state and callbacks must follow each action type. Outgoing commands are read from
 * UnityPlayer.sent, which records each call as object, method and argument.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.space.quaremex.QuaremexException
import app.quaremex.androidbase1.space.quaremex.dynamic_view.AnimationObjectType
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewProjectState
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewState
import app.quaremex.androidbase1.space.quaremex.dynamic_view.MessageActionType
import app.quaremex.androidbase1.space.quaremex.dynamic_view.PropertyInfo
import app.quaremex.androidbase1.unity.DLUnityView
import app.quaremex.androidbase1.unity.utils.UnityAndroidBridge
import com.google.gson.JsonPrimitive
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class ConnectorTest {
    private val app get() = RuntimeEnvironment.getApplication() as QuaremexApp

    /** A message as Unity sends it to the Android side. */
    private fun fromUnity(action: MessageActionType, message: String) = UnityAndroidBridge.callFromUnity(
        "unityReceiveMessage",
        """{"message": ${JsonPrimitive(message)}, "userMessage": "", "action": ${action.value}, "stacktrace": ""}"""
    )

    @Test
    fun messagesFromUnityReachTheViewByAction() {
        DLUnityView(app, app) // the view of an editor opened earlier in this process
        // The messages below must update this newest view and its callbacks, not the earlier one.
        val view = DLUnityView(app, app)
        var loaded: Pair<String, QuaremexException?>? = null
        var selected: List<Any>? = null
        var info: PropertyInfo? = null
        view.onProjectLoaded = { name, error -> loaded = name to error }
        view.onComponentSelected = { selected = it }
        view.onPropertyInfo = { info = it }

        // fromUnity quotes each message with JsonPrimitive, so a message that is itself JSON
        // arrives as a string field, and sends the action as its numeric value.
        fromUnity(MessageActionType.ControllerInitialized, "")
        assertEquals(DynamicViewState.INITIALIZED, view.state)
        fromUnity(MessageActionType.TemplateLoaded, "My project")
        assertEquals(DynamicViewState.LOADED, view.state)
        assertEquals("My project", loaded?.first)
        assertNull(loaded?.second)
        // A TemplateLoaded message starting with "error:" hands onProjectLoaded a non-null
        // QuaremexException.
        fromUnity(MessageActionType.TemplateLoaded, "error: no layers")
        assertNotNull(loaded?.second)
        // The assertion expects type 2 to become AnimationObjectType.Text and the properties a
        // list of names; a selection also leaves the project UNSAVED.
        fromUnity(MessageActionType.SetSelected, """{"type": 2, "properties": ["Text", "Color"]}""")
        assertEquals(listOf(AnimationObjectType.Text, arrayListOf("Text", "Color")), selected)
        assertEquals(DynamicViewProjectState.UNSAVED, view.project.state)
        fromUnity(MessageActionType.PropertyInfo, """{"name": "Text", "value": "Hello"}""")
        assertEquals(PropertyInfo("Text", "Hello"), info)
        fromUnity(MessageActionType.PreviewStateChanged, "Playing")
        assertEquals(DynamicViewState.PREVIEWING, view.state)
    }

    @Test
    fun commandsGoToUnityAsObjectMethodAndArgument() {
        val view = DLUnityView(app, app)
        // sent is read through the class, not through a view, and is shared by the tests in the
        // process, so it is cleared before this one records.
        UnityPlayer.sent.clear()

        // setProperty goes to PropertiesController as a JSON object, startRendering to
        // AnimationController as StartPressed with Record, and requestTemplateData to
        // TemplateController, after which the view is BLOCKED_WAITING.
        view.connector.setProperty(DVProperty.Text, "Hello")
        view.startRendering()
        view.requestTemplateData()

        assertEquals(
            listOf(
                Triple("PropertiesController", "SetProperty", """{"name":"Text","value":"Hello"}"""),
                Triple("AnimationController", "StartPressed", "Record"),
                Triple("TemplateController", "RequestFullTemplateJson", "native")
            ),
            UnityPlayer.sent
        )
        assertEquals(DynamicViewState.BLOCKED_WAITING, view.state)

        // a property's own JSON keeps the quotes and backslashes of its value
        DVProperty.Font.value = "My \"Font\" \\ Bold"
        // DVProperty entries hold their value across tests, so finally clears Font to keep later
        // tests from seeing it.
        try {
            assertEquals("My \"Font\" \\ Bold", JSONObject(DVProperty.Font.toJson()).getString("value"))
        } finally {
            DVProperty.Font.value = null
        }
    }
}
