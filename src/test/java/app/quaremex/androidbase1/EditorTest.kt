package app.quaremex.androidbase1

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import androidx.constraintlayout.widget.ConstraintLayout
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewState
import app.quaremex.androidbase1.unity.utils.UnityAndroidBridge
import app.quaremex.androidbase1.utils.editor.bottomsheet.BottomSheetView
import app.quaremex.androidbase1.utils.editor.controlview.base.EditorControlsAdapter
import com.firebase.ui.auth.KickoffActivity
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class EditorTest {
    private val app get() = RuntimeEnvironment.getApplication() as QuaremexApp

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** What the engine sends when the user picks a component in it: its property names. */
    private fun unitySelects(vararg properties: String) {
        val selected = JSONObject().put("type", 1).put("properties", JSONArray(properties.toList()))
        UnityAndroidBridge.callFromUnity("receiveMessage_android", JSONObject().put("message", selected.toString())
            .put("userMessage", "").put("action", 4).put("stacktrace", "").toString())
        idle()
    }

    private fun EditorActivity.controls() = (findViewById<RecyclerView>(R.id.ec_rv).adapter as EditorControlsAdapter).items.map { it.name }

    private fun EditorActivity.tapControl(name: String) = findViewById<RecyclerView>(R.id.ec_rv).tapItem(controls().indexOf(name))

    private fun RecyclerView.tapItem(position: Int) {
        scrollToPosition(position)
        idle()
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** The bottom sheet's item, once shown. */
    private fun EditorActivity.sheet(): View {
        waitFor("the sheet") { findViewById<BottomSheetView>(R.id.bottom_sheet_view).isVisible && findViewById<ViewGroup>(R.id.eb_cardview).childCount > 0 }
        return findViewById<ViewGroup>(R.id.eb_cardview).getChildAt(0)
    }

    private fun EditorActivity.done() {
        findViewById<View>(R.id.done_btn).performClick()
        idle()
    }

    /** Signs in through the sign-in stand-in and, unless [fromServer], lets the feed load its templates into Room. */
    private fun openEditor(templateId: String, fromServer: Boolean = false): ActivityController<EditorActivity> {
        Robolectric.buildActivity(KickoffActivity::class.java).setup()
        waitFor("sign-in") { app.isLoggedIn() && app.user() != null }
        if (!fromServer) runBlocking { app.appRepository.getAppOrder() }
        val intent = Intent(app, EditorActivity::class.java)
            .putExtra(EditorActivity.INTENT_TEMPLATE, templateId).putExtra(EditorActivity.ORIG_SCREEN, EditorActivity.MAIN_SCREEN)
        val editor = Robolectric.buildActivity(EditorActivity::class.java, intent).setup()
        waitFor("the template loaded") { editor.get().mUnityPlayer!!.state in listOf(DynamicViewState.LOADED, DynamicViewState.PREVIEWING) }
        return editor
    }

    @Test
    fun openForksTheServerTemplateAndLoadsItsJsonWithLocalAssets() {
        val editor = openEditor(BIRTHDAY, fromServer = true).get()
        val project = editor.mUnityPlayer!!.project
        val user = app.user()!!

        // forked for the user, with its project folders
        val forked = project.loadedTemplate.template
        assertTrue(forked.id.startsWith("${BIRTHDAY}_${user.id}_"))
        assertEquals(user.id, forked.creator)
        assertEquals(BIRTHDAY, project.baseTemplate.template.id)
        listOf("preloaded", "user", "preview").forEach { assertTrue(it, File(project.path, it).isDirectory) }

        // the JSON went to Unity with its remote image downloaded and named by its local path
        val json = UnityPlayer.templateJson!!
        assertTrue(json, json.contains("Happy Birthday!") && json.contains("local://preloaded/") && !json.contains("http"))
        assertTrue(File(project.path, "preloaded").listFiles()!!.any { it.length() > 0 })

        // the container takes the template's ratio, the walkthrough shows, the view is logged, the preview starts
        val unityView = editor.findViewById<View>(R.id.uc_unity_view)
        assertEquals("W,9:16", (unityView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.walkthrough_layout).visibility)
        waitFor("the view logged") {
            runBlocking { app.appDatabase.templateTagJoinDao().getJoin(BIRTHDAY) }.any { it.tagId == "${app.auth.uid}_viewed" }
        }
        waitFor("the preview") { editor.mUnityPlayer!!.state == DynamicViewState.PREVIEWING }
    }

    @Test
    fun editSliderAndTextSheetsStartAtUnitysValueAndSendTheirProperty() {
        val editor = openEditor(BIRTHDAY).get()
        unitySelects("Rotate", "Duration", "Zoom", "Width", "Height", "Text", "Unknown")
        assertEquals(listOf("Rotate", "Duration", "Zoom", "Width", "Height", "Text"), editor.controls())

        // (control, Unity's value, where the slider starts, where it is moved, the value sent)
        listOf(
            listOf("Rotate", "90.0", 6, 12, 180.0), listOf("Duration", "7.0", 20, 30, 8.0), listOf("Zoom", "4.0", 40, 20, 1.0),
            listOf("Width", "300.0", 25, 45, 500.0), listOf("Height", "150.0", 10, 20, 250.0)
        ).forEach { (name, value, start, moved, sent) ->
            unitySelects(name as String)
            UnityPlayer.properties[name] = value as String
            editor.tapControl(name)
            val seekBar = editor.sheet().findViewById<SeekBar>(R.id.seekbar)
            waitFor("$name at Unity's value") { seekBar.progress == start }
            seekBar.progress = moved as Int
            assertEquals(name, sent as Double, UnityPlayer.properties[name]!!.toDouble(), 1e-6)
            editor.done()
        }

        unitySelects("Text")
        UnityPlayer.properties["Text"] = "Happy Birthday!"
        editor.tapControl("Text")
        val text = editor.sheet().findViewById<EditText>(R.id.edit_text)
        waitFor("the text at Unity's value") { text.text.toString() == "Happy Birthday!" }
        text.setText("Hi")
        assertEquals("Hi", UnityPlayer.properties["Text"])
    }

    companion object {
        const val BIRTHDAY = "5f1c00000000000000000001"
        const val PARTY = "5f1c00000000000000000002"
        const val QUOTE = "5f1c00000000000000000003"
    }
}
