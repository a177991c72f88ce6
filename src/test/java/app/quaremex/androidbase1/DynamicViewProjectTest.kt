package app.quaremex.androidbase1

import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.unity.DLUnityView
import com.unity3d.player.UnityPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class DynamicViewProjectTest {

    @Test
    fun templateJsonAssetsAreDownloadedAndPointedAtLocalPaths() {
        val app = startApp()
        val model = runBlocking { app.appRepository.loadTemplate(Seed.BIRTHDAY) }!!
        val json = runBlocking { app.appRepository.fetchJsonById(model.template.jsonId!!) }!!
        val view = DLUnityView(app, app)
        var project: TemplateNetworkModel? = null
        // The callback fires once the project exists; CoroutineScope(Job()) gives the work a scope
        // of its own, not tied to the test.
        view.initProjectWithTemplate(model, app.userLiveData.value!!, CoroutineScope(Job())) { project = it }
        waitFor { project != null }
        // Clears the calls made while setting up, so single below sees only the one message
        // setTemplateData sends.
        UnityPlayer.sent.clear()

        view.setTemplateData(json)
        waitFor { UnityPlayer.sent.isNotEmpty() }

        val (target, method, sentJson) = UnityPlayer.sent.single()
        assertEquals("TemplateController" to "LoadTemplateJson", target to method)
        val sent = JSONObject(sentJson)
        assertEquals(view.project.path + "/", sent.getJSONObject("baseAssetPaths").getString("local"))
        val layers = sent.getJSONArray("layers")
        val src = layers.getJSONObject(0).getString("src")
        assertTrue(src, src.startsWith("local://preloaded/preloaded_asset_") && src.endsWith(".png"))
        assertTrue(File(view.project.path, "preloaded/" + src.substringAfterLast("/")).length() > 0)
        assertEquals("Happy Birthday!", layers.getJSONObject(1).getString("text"))
        waitFor { runBlocking { app.db.templateJsonDao().getTemplateJsonById(view.project.loadedJson.id) }?.templateJson == sentJson }
    }
}
