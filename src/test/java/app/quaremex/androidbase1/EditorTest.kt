/*
 * Drives EditorActivity from opening to leaving under Robolectric: opening forks a template for
 * the signed-in user and sends its JSON to Unity, engine selections fill the control list, each
 * control's sheet, dialog or action sends properties back, and saving, buying, sharing and back
 * take their paths to Room, billing and the feed. @Before signs a new user in and resets the
 * directories, and openEditor waits until the engine reports the template loaded. The engine side
 * is played by unitySelects, which posts a selection through UnityAndroidBridge, and by
 * UnityPlayer, whose sent, properties, templateJson and watermarked record what the editor sent.
 * The helpers idle between steps because sheets, dialogs and loads finish on later turns of the
 * main loop.
 */
package app.quaremex.androidbase1

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.models.FpsViewHolder
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateJson
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewProject
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewState
import app.quaremex.androidbase1.unity.utils.UnityAndroidBridge
import app.quaremex.androidbase1.utils.Constants
import app.quaremex.androidbase1.utils.Fonts
import app.quaremex.androidbase1.utils.Fps
import app.quaremex.androidbase1.utils.superadapterconfig.GenericAdapter
import app.quaremex.androidbase1.utils.dialog.purchase.BuyTemplateDialog
import app.quaremex.androidbase1.utils.editor.bottomsheet.BottomSheetView
import app.quaremex.androidbase1.utils.editor.controlview.actions.getHeightOrWidthSeekBar
import app.quaremex.androidbase1.utils.editor.controlview.base.EditorControlsAdapter
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControl
import app.quaremex.androidbase1.utils.generateColorList
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.firebase.ui.auth.KickoffActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class EditorTest {
    private val app get() = RuntimeEnvironment.getApplication() as QuaremexApp

    /**
     * Each test signs in a new user through the sign-in screen (StandInApp has signed the last one out), before
     * the app's first auth callback would sign in anonymously. A device gives the process one set of directories;
     * Robolectric gives each test its own while the app's statics (the projects' base path, FileProvider's roots)
     * keep those of the test that first read them: the external storage is the one the projects' base path was
     * read from, and FileProvider reads its roots again.
     */
    @Before
    fun newUserAndTheAppsDirectories() {
        // The sign-in runs while no listener is attached; once it is attached again, the app's
        // first callback already sees the Google user rather than an empty state to sign in
        // anonymously.
        app.detachAuthStateListener()
        Robolectric.buildActivity(KickoffActivity::class.java).setup()
        app.attachAuthStateListener()

        // Points external storage at the folder holding the projects' base path, then empties
        // FileProvider's private static sCache by reflection, so its roots are built again from
        // this test's directories.
        ShadowEnvironment.setExternalStorageDirectory(File(DynamicViewProject.QUAREMEX_PROJECT_BASE_PATH).parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** What the engine sends when the user picks a component in it (once any open sheet has closed): its property names. */
    private fun EditorActivity.unitySelects(vararg properties: String) {
        // BottomSheetBehavior reaches STATE_COLLAPSED only once a closing sheet has settled, so
        // polling the state covers a sheet that is still sliding down.
        idleUntil("the sheet closed") { BottomSheetBehavior.from(findViewById<View>(R.id.bottom_sheet_view)).state == BottomSheetBehavior.STATE_COLLAPSED }
        // The payload travels as a string inside message, in the envelope of message, userMessage,
        // action and stacktrace that callFromUnity parses.
        val selected = JSONObject().put("type", 1).put("properties", JSONArray(properties.toList()))
        UnityAndroidBridge.callFromUnity("receiveMessage_android", JSONObject().put("message", selected.toString())
            .put("userMessage", "").put("action", 4).put("stacktrace", "").toString())
        // Lets the selection reach the control list before the caller reads it.
        idle(100)
    }

    /**
     * Names of the editor control adapter's current items, in display order; tapControl finds a
     * control's position by its name through this list.
     */
    private fun EditorActivity.controls() = (findViewById<RecyclerView>(R.id.ec_rv).adapter as EditorControlsAdapter).items.map { it.name }

    private fun EditorActivity.tapControl(name: String) = findViewById<RecyclerView>(R.id.ec_rv).tapItem(controls().indexOf(name))

    /**
     * Scrolls first because only bound items have view holders; a position with no holder fails
     * with an AssertionError giving the position and the item count, and the idles let the scroll
     * and the click's handling run.
     */
    private fun RecyclerView.tapItem(position: Int) {
        scrollToPosition(position)
        idle(100)
        (findViewHolderForAdapterPosition(position) ?: throw AssertionError("No item $position of ${adapter?.itemCount}")).itemView.performClick()
        idle(100)
    }

    /** The bottom sheet's item, once shown. */
    private fun EditorActivity.sheet(): View {
        // Both must hold, the sheet visible and its card holding content; the first child of
        // eb_cardview is the item returned.
        idleUntil("the sheet") { findViewById<BottomSheetView>(R.id.bottom_sheet_view).isVisible && findViewById<ViewGroup>(R.id.eb_cardview).childCount > 0 }
        return findViewById<ViewGroup>(R.id.eb_cardview).getChildAt(0)
    }

    private fun EditorActivity.done() {
        findViewById<View>(R.id.done_btn).performClick()
        idle(100)
    }

    /**
     * getLatestDialog gives the last dialog created; the assert makes sure it is still showing, so
     * taps go to a live dialog and not one already dismissed.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun Dialog.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle(100)
    }

    /** Answers the activity the editor started last for a result, as the picked app would. */
    private fun EditorActivity.answer(data: Intent?) {
        // nextStartedActivityForResult takes the request off the queue, so each call answers one
        // launch; data may be null, as the camera step passes.
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, data)
        idle(100)
    }

    /**
     * By default a file's content is its own name, so a test can tell which file reached the
     * project by reading it back.
     */
    private fun file(name: String, bytes: ByteArray = name.toByteArray()) =
        File(app.getExternalFilesDir(null), name).apply { writeBytes(bytes) }

    private fun signedIn(): User {
        // Both are needed because the user record arrives after the auth state changes.
        idleUntil("sign-in") { app.isLoggedIn() && app.user() != null }
        return app.user()!!
    }

    /** As the feed opens it: signed in, with the feed's templates in Room (the app also loads them when it starts). */
    private fun openEditor(templateId: String): ActivityController<EditorActivity> {
        signedIn()
        // runBlocking waits for getAppOrder, so the template rows exist before the activity reads
        // them.
        runBlocking { app.appRepository.getAppOrder() }
        // The template id and the originating screen travel as extras; MAIN_SCREEN names the feed
        // as where the editor was opened from.
        val intent = Intent(app, EditorActivity::class.java)
            .putExtra(EditorActivity.INTENT_TEMPLATE, templateId).putExtra(EditorActivity.ORIG_SCREEN, EditorActivity.MAIN_SCREEN)
        val editor = Robolectric.buildActivity(EditorActivity::class.java, intent).setup()
        // Either state counts, because the preview may already have started by the time the check
        // runs.
        idleUntil("the template loaded") { editor.get().mUnityPlayer!!.state in listOf(DynamicViewState.LOADED, DynamicViewState.PREVIEWING) }
        return editor
    }

    @Test
    fun openForksTheTemplateAndLoadsItsJsonWithLocalAssets() {
        val editor = openEditor(BIRTHDAY).get()
        val project = editor.mUnityPlayer!!.project
        val user = signedIn()

        // forked for the user, with its project folders
        val forked = project.loadedTemplate.template
        // A forked id is the base id and the user id followed by a suffix, joined by underscores;
        // the fork's creator is the user, and baseTemplate keeps the original.
        assertTrue(forked.id.startsWith("${BIRTHDAY}_${user.id}_"))
        assertEquals(user.id, forked.creator)
        assertEquals(BIRTHDAY, project.baseTemplate.template.id)
        // Each project has preloaded, user and preview folders under its path.
        listOf("preloaded", "user", "preview").forEach { assertTrue(it, File(project.path, it).isDirectory) }

        // the JSON went to Unity with its remote image downloaded and named by its local path
        val json = UnityPlayer.templateJson!!
        // No "http" left means no remote URL survived in the JSON, and a non-empty file under
        // preloaded shows the download wrote data.
        assertTrue(json, json.contains("Happy Birthday!") && json.contains("local://preloaded/") && !json.contains("http"))
        assertTrue(File(project.path, "preloaded").listFiles()!!.any { it.length() > 0 })

        // the walkthrough shows, the view is logged, the preview starts
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.walkthrough_layout).visibility)
        // A view is logged as a join from the template to a tag named by the uid plus "_viewed".
        idleUntil("the view logged") {
            runBlocking { app.appDatabase.templateTagJoinDao().getJoin(BIRTHDAY) }.any { it.tagId == "${app.auth.uid}_viewed" }
        }
        idleUntil("the preview") { editor.mUnityPlayer!!.state == DynamicViewState.PREVIEWING }
    }

    @Test
    fun openKeepsTheUsersOwnPostFromRoomUnforkedInItsSquareRatio() {
        val user = signedIn()
        // A template created by the user and joined to the Post special tag counts as the user's
        // own post, so the editor must open it by its id instead of forking it.
        val post = TemplateNetworkModel.SpecialTag.Post.id
        runBlocking {
            app.appDatabase.tagDao().insert(Tag(post))
            app.appDatabase.templateDao().insert(Template("mypost", name = "my_post", creator = user.id, jsonId = "mypostjson"))
            app.appDatabase.templateTagJoinDao().insert(TemplateTagJoin("mypost", post))
            app.appDatabase.templateJsonDao().insert(TemplateJson("mypostjson", "{\"layers\": []}"))
        }
        val editor = openEditor("mypost").get()

        assertEquals("mypost", editor.mUnityPlayer!!.project.loadedTemplate.template.id)
        val unityView = editor.findViewById<View>(R.id.uc_unity_view)
        // "H,1:1" is ConstraintLayout's ratio form with the height derived from the width at 1:1,
        // a square view.
        assertEquals("H,1:1", (unityView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
    }

    @Test
    fun editSliderAndTextSheetsStartAtUnitysValueAndSendTheirProperty() {
        val editor = openEditor(BIRTHDAY).get()
        // Unknown names no control, so it is left out while the rest keep Unity's order.
        editor.unitySelects("Rotate", "Duration", "Zoom", "Width", "Height", "Text", "Unknown")
        assertEquals(listOf("Rotate", "Duration", "Zoom", "Width", "Height", "Text"), editor.controls())

        // (control, Unity's value, where the slider starts, where it is moved, the value sent)
        listOf(
            listOf("Rotate", "90.0", 6, 12, 180.0), listOf("Duration", "7.0", 20, 30, 8.0), listOf("Zoom", "4.0", 40, 20, 1.0),
            listOf("Width", "300.0", 25, 45, 500.0), listOf("Height", "150.0", 10, 20, 250.0)
        ).forEach { (name, value, start, moved, sent) ->
            editor.unitySelects(name as String)
            // properties answers the editor's request for the current value; the slider starts at
            // the progress matching it and moving it sends the matching value back. For Rotate,
            // 90.0 puts the slider at 6 and moving it to 12 sends 180.0; for Width, 300.0 gives 25
            // and 45 sends 500.0.
            UnityPlayer.properties[name] = value as String
            editor.tapControl(name)
            val seekBar = editor.sheet().findViewById<SeekBar>(R.id.seekbar)
            // The sheet asks Unity for the value asynchronously, so the slider reaches its start
            // only after the answer.
            idleUntil("$name at Unity's value") { seekBar.progress == start }
            seekBar.progress = moved as Int
            // The value comes back as a string parsed to a double, hence the 1e-6 tolerance.
            assertEquals(name, sent as Double, UnityPlayer.properties[name]!!.toDouble(), 1e-6)
            editor.done()
        }

        editor.unitySelects("Text")
        UnityPlayer.properties["Text"] = "Happy Birthday!"
        editor.tapControl("Text")
        val text = editor.sheet().findViewById<EditText>(R.id.edit_text)
        idleUntil("the text at Unity's value") { text.text.toString() == "Happy Birthday!" }
        // Setting the text sends it at once, before done is pressed.
        text.setText("Hi")
        assertEquals("Hi", UnityPlayer.properties["Text"])
        editor.done()

        // two items in one sheet ask Unity at once: each starts at its own answer
        UnityPlayer.properties["Width"] = "300.0"
        UnityPlayer.properties["Height"] = "150.0"
        // getHeightOrWidthSeekBar returns a list of sheet items, so the two lists join into one
        // sheet of two sliders; each must start at its own property's value, 25 for Width 300.0
        // and 10 for Height 150.0, not both at one answer.
        editor.findViewById<BottomSheetView>(R.id.bottom_sheet_view)
            .display(getHeightOrWidthSeekBar(DVProperty.Width, editor) + getHeightOrWidthSeekBar(DVProperty.Height, editor))
        val bars = (0..1).map { editor.findViewById<ViewGroup>(R.id.eb_cardview).getChildAt(it).findViewById<SeekBar>(R.id.seekbar) }
        idleUntil("both at Unity's values") { bars.map { it.progress } == listOf(25, 10) }
    }

    @Test
    fun openFallsBackWithItsDialogWhenUnityCannotLoadTheTemplate() {
        // the template JSON cached in Room is one the engine cannot load
        runBlocking { app.appDatabase.templateJsonDao().insert(TemplateJson(PARTY_JSON, "{\"version\": 1}")) }
        // Opening PARTY uses the JSON already in Room, which the engine rejects.
        val editor = openEditor(PARTY).get()

        // After the failed load the base template's name reads empty and the fallback dialog shows
        // its fixed message.
        assertEquals("", editor.mUnityPlayer!!.project.baseTemplate.template.name)
        assertEquals("This template could not be loaded in this mode, please try another one.",
            latestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun editListsAndActionsSendTheirPropertyWithPremiumChecksInForce() {
        val editor = openEditor(BIRTHDAY).get()

        // colour: a palette colour, a shade of it, then the colour picker
        editor.unitySelects("Color")
        editor.tapControl("Color")
        // Palette item 2 sends Constants.colorsList[2]; item 3 of the shade row then sends the
        // fourth colour generated from it.
        val palette = editor.sheet().findViewById<RecyclerView>(R.id.recyclerview_parent)
        palette.tapItem(2)
        assertEquals(Constants.colorsList[2], UnityPlayer.properties["Color"])
        editor.sheet().findViewById<RecyclerView>(R.id.recyclerview).tapItem(3)
        assertEquals(generateColorList(Constants.colorsList[2])[3], UnityPlayer.properties["Color"])
        // Palette item 0 opens the colour picker; confirming with button1 sends a colour in
        // #RRGGBB form.
        palette.tapItem(0)
        latestDialog().tap(android.R.id.button1)
        assertTrue(UnityPlayer.properties["Color"]!!.matches(Regex("#[0-9A-Fa-f]{6}")))
        editor.done()

        // font: each with a preview of its own
        assertEquals(Fonts.values().size, Fonts.values().map { it.drawable }.distinct().size)
        editor.unitySelects("Font")
        editor.tapControl("Font")
        editor.sheet().findViewById<RecyclerView>(R.id.recyclerview).tapItem(1)
        assertEquals("Montserrat", UnityPlayer.properties["Font"])
        editor.done()

        // music: from the list, then a file picked through the system picker
        editor.unitySelects("Audio")
        editor.tapControl("Audio")
        // Item 1 of the music list sends the path of a non-empty audio file; item 0 opens the
        // system picker, and after the answer the path sent holds the picked file's bytes.
        editor.sheet().findViewById<RecyclerView>(R.id.recyclerview).tapItem(1)
        assertTrue(File(UnityPlayer.properties["Audio"]!!).length() > 0)
        editor.unitySelects("Audio")
        editor.tapControl("Audio")
        editor.sheet().findViewById<RecyclerView>(R.id.recyclerview).tapItem(0)
        editor.answer(Intent().setData(Uri.fromFile(file("song.mp3"))))
        assertEquals("song.mp3", File(UnityPlayer.properties["Audio"]!!).readText())
        editor.done()

        // actions without a sheet
        editor.unitySelects("SelectParent", "Delete")
        // SelectParent and Delete act at once, with no sheet, and send "true".
        editor.tapControl("SelectParent")
        editor.tapControl("Delete")
        assertEquals("true", UnityPlayer.properties["SelectParent"])
        assertEquals("true", UnityPlayer.properties["Delete"])

        // premium checks: removing the watermark and a premium quality ask for premium and send nothing
        editor.unitySelects("RemoveWatermark")
        // Without premium, RemoveWatermark and the 1080 quality each show the premium dialog;
        // closing it with btn_cross sends nothing, so the watermark stays and no "1080 1080"
        // resolution goes out.
        editor.tapControl("RemoveWatermark")
        latestDialog().tap(R.id.btn_cross)
        editor.tapControl("Quality")
        // Quality rows follow the order of Fps, so an entry's ordinal is its row.
        editor.sheet().findViewById<RecyclerView>(R.id.recyclerview).tapItem(Fps.Fps30_1080.ordinal)
        latestDialog().tap(R.id.btn_cross)
        assertTrue(UnityPlayer.watermarked)
        assertFalse(UnityPlayer.sent.any { it.third == "1080 1080" })
        // With sent cleared, a 720 pick is allowed and sends SetRenderResolution with "720 720".
        UnityPlayer.sent.clear()
        editor.tapControl("Quality")
        editor.sheet().findViewById<RecyclerView>(R.id.recyclerview).tapItem(Fps.Fps30_720.ordinal)
        assertTrue(UnityPlayer.sent.contains(Triple("AnimationController", "SetRenderResolution", "720 720")))

        // a quality holder that showed the selected fps, bound again to another, loses its colour
        val fps = FpsViewHolder.newInstance(editor, FrameLayout(editor), Fps.Fps30_720) { _, _ -> }
        // Binding the selected Fps30_720 colours the card; binding the same holder to another
        // entry must return the card to editor_card_bg, as happens when a holder is reused.
        fps.bind(Fps.Fps30_720, 0)
        fps.bind(Fps.Fps30_1080, 1)
        assertEquals(app.getColor(R.color.editor_card_bg), fps.itemView.findViewById<CardView>(R.id.fps_card).cardBackgroundColor.defaultColor)

        // reset starts the project again from its template
        val project = editor.mUnityPlayer!!.project.loadedTemplate.template.id
        editor.unitySelects("Reset")
        editor.tapControl("Reset")
        latestDialog().tap(android.R.id.button1)
        idleUntil("the project started again") {
            editor.mUnityPlayer!!.project.loadedTemplate.template.id != project && UnityPlayer.properties.isEmpty() &&
                editor.mUnityPlayer!!.state == DynamicViewState.PREVIEWING
        }
    }

    @Test
    fun editImagesComeFromTheGallerySheetsFoldersCameraAndSystemGallery() {
        val editor = openEditor(BIRTHDAY).get()
        // The permissions let the sheet read the media store and launch the camera.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        MediaStand.photos = listOf(file("photo1.png"), null, file("photo2.png")) // null: a pending item, with no path yet
        // Registers MediaStand under MediaStore's authority, so the gallery sheet's queries reach
        // it.
        Robolectric.setupContentProvider(MediaStand::class.java, MediaStore.AUTHORITY)

        // a folder's photo
        editor.unitySelects("Image", "SlideShow_AddImages")
        editor.tapControl("Image")
        var grid = editor.sheet().findViewById<RecyclerView>(R.id.recent_images_rv)
        // Two of the three rows have a path and the grid shows exactly two, so the pending row is
        // left out.
        idleUntil("the folder's photos") { grid.adapter!!.itemCount == 2 }
        grid.tapItem(0)
        assertEquals("photo1.png", projectFile(editor, UnityPlayer.properties["Image"]!!).readText())

        // several photos: a long press starts the selection
        editor.unitySelects("SlideShow_AddImages")
        editor.tapControl("SlideShow_AddImages")
        grid = editor.sheet().findViewById(R.id.recent_images_rv)
        idleUntil("the folder's photos") { grid.adapter!!.itemCount == 2 }
        // A long press starts multiple selection, a tap adds the second photo, and
        // btn_select_image sends MultipleImage as local paths joined by semicolons, in pick order.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        grid.tapItem(1)
        editor.sheet().findViewById<View>(R.id.btn_select_image).performClick()
        assertEquals(listOf("photo1.png", "photo2.png"), UnityPlayer.properties["MultipleImage"]!!.split(";").map { projectFile(editor, it).readText() })

        // the camera
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("camera", "Camera"))
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("camera", "Camera"),
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        editor.unitySelects("Image")
        editor.tapControl("Image")
        editor.sheet().findViewById<View>(R.id.image_camera).performClick()
        // The editor passes EXTRA_OUTPUT, a URI for the camera to write to; the test writes there
        // and answers with null data, as a camera does when it saved to that URI.
        val shot = shadowOf(editor).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(shot)!!.use { it.write("shot".toByteArray()) }
        editor.answer(null)
        assertEquals("shot", projectFile(editor, UnityPlayer.properties["Image"]!!).readText())

        // the system gallery
        editor.unitySelects("Image")
        editor.tapControl("Image")
        editor.sheet().findViewById<View>(R.id.image_gallery).performClick()
        // The system gallery returns the picked file as the result's data URI.
        editor.answer(Intent().setData(Uri.fromFile(file("picked.png"))))
        assertEquals("picked.png", projectFile(editor, UnityPlayer.properties["Image"]!!).readText())
    }

    @Test
    fun videoPickedFromTheGalleryIsTrimmedAndItsLocalPathSentAsTheImage() {
        val editor = openEditor(BIRTHDAY).get()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        editor.unitySelects("Image")
        editor.tapControl("Image")
        editor.sheet().findViewById<View>(R.id.image_gallery).performClick()
        // clip.mp4 holds 64 bytes, 0 to 63, so the output can be compared byte for byte with it.
        editor.answer(Intent().setData(Uri.fromFile(file("clip.mp4", ByteArray(64) { it.toByte() }))))

        idleUntil("the trimmed video") { UnityPlayer.properties["Image"] != null }
        val trimmed = File(UnityPlayer.properties["Image"]!!)
        assertEquals(File(app.getExternalFilesDir(null), "TempMediaFile.0.mp4"), trimmed)
        assertTrue(ByteArray(64) { it.toByte() }.contentEquals(trimmed.readBytes()))
    }

    @Test
    fun addTextListsSubTemplatesLoadsOneIntoTheProjectAndLikesIt() {
        val editor = openEditor(BIRTHDAY).get()
        // AddText needs no selection; its sheet lists the sub-templates, two here.
        editor.tapControl("AddText")
        val list = editor.sheet().findViewById<RecyclerView>(R.id.recyclerview)
        idleUntil("the sub-templates") { list.adapter!!.itemCount == 2 }
        idle(100)

        // A like is stored as a join to a tag named by the uid plus "_liked".
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.like_bar).performClick()
        idleUntil("the like stored") {
            runBlocking { app.appDatabase.templateTagJoinDao().getJoinUsingTagId("${app.auth.uid}_liked") }.isNotEmpty()
        }

        // Tapping a sub-template merges it into the project: the JSON sent to Unity gains its
        // Title or Caption and keeps the birthday text.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.constraint_layout).performClick()
        idleUntil("the sub-template in the project") { UnityPlayer.templateJson!!.contains("\"Title\"") || UnityPlayer.templateJson!!.contains("\"Caption\"") }
        assertTrue(UnityPlayer.templateJson!!.contains("Happy Birthday!"))
    }

    @Test
    fun saveChecksTheNameRunsTheFourStepsAndOffersTheShareBar() {
        val editor = openEditor(BIRTHDAY).get()
        // The user already owns a template named "taken", so "Taken" is refused: the name check
        // ignores case.
        runBlocking { app.appDatabase.templateDao().insert(Template("mine", name = "taken", creator = signedIn().id)) }
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)

        editor.findViewById<View>(R.id.save_poject_btn).performClick()
        idle(100)
        val nameDialog = latestDialog()
        val name = nameDialog.findViewById<EditText>(R.id.et_project_name)
        name.setText("Taken")
        nameDialog.tap(android.R.id.button1)
        val layout = nameDialog.findViewById<TextInputLayout>(R.id.project_name_input_layout)
        idleUntil("the name refused") { layout.error == app.getString(R.string.project_exist_erorr) }
        name.setText("Birthday card")
        nameDialog.tap(android.R.id.button1)

        // JSON, image, video and database, then the share bar
        idleUntil("the share bar") { editor.controls() == EditorControl.sharingItems.map { it.name } }
        assertFalse(nameDialog.isShowing)
        val saved = runBlocking { app.appDatabase.templateDao().getTemplates(listOf(editor.mUnityPlayer!!.project.loadedTemplate.template.id)) }.single()
        // Names are stored lowercased with spaces turned into underscores: "Birthday card" becomes
        // birthday_card.
        assertEquals("birthday_card", saved.name)
        // The preview image and video are stored as file URIs under the 1080 key, and both files
        // exist.
        assertTrue(File(Uri.parse(saved.getImageAt("1080")).path!!).isFile)
        val video = File(Uri.parse(saved.getVideoAt("1080")).path!!)
        assertTrue(video.isFile)
        assertTrue(runBlocking { app.appDatabase.templateJsonDao().getTemplateJsonById(saved.jsonId!!) }!!.templateJson!!.contains("Happy Birthday!"))

        // Instagram and WhatsApp activities are registered for their actions and video/mp4, so
        // their share controls find a target.
        listOf("com.instagram.share.ADD_TO_STORY" to "instagram", Intent.ACTION_SEND to "com.whatsapp").forEach { (action, pkg) ->
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(pkg, "Share"))
            shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName(pkg, "Share"), IntentFilter(action, "video/mp4"))
        }
        editor.tapControl("Instagram")
        assertEquals("com.instagram.share.ADD_TO_STORY", shadowOf(editor).nextStartedActivity.action)
        editor.tapControl("Whatsapp")
        assertEquals("com.whatsapp", shadowOf(editor).nextStartedActivity.`package`)
        editor.tapControl("Share")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(editor).nextStartedActivity.action)
        // Download copies the video and shows its path after "File saved at " in a snackbar; the
        // copy's bytes must equal the saved video's.
        editor.tapControl("Download")
        val snackbar = editor.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        assertTrue(snackbar, File(snackbar.removePrefix("File saved at ")).readBytes().contentEquals(video.readBytes()))
    }

    @Test
    fun paidTemplateWithoutAccessShowsThePremiumPrompt() {
        val editor = openEditor(QUOTE).get()
        // The new user has no access to QUOTE, so opening it shows the premium prompt.
        val prompt = latestDialog()
        assertEquals("This is a premium only template, you'll need an active Quaremex subscription to share.",
            prompt.findViewById<TextView>(android.R.id.message).text.toString())
        prompt.tap(android.R.id.button2) // edit anyway

        // Save is then refused with a snackbar instead of the name dialog.
        editor.findViewById<View>(R.id.save_poject_btn).performClick()
        idle(100)
        assertEquals(app.getString(R.string.save_premium_only_message),
            editor.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }

    @Test
    fun templatePurchaseIsVerifiedWithTheServerAndConsumedAndTheSubscriptionOpensThePaywall() {
        val editor = openEditor(QUOTE).get()
        val sku = "quaremex_template_daily_quote"
        val token = "token-daily-quote"
        // Registers the template's in-app product at €1.99 and an unacknowledged purchase, which
        // the buy flow returns.
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP,
            SkuDetails("""{"productId": "$sku", "type": "inapp", "price": "€1.99"}"""),
            Purchase("""{"productId": "$sku", "purchaseToken": "$token", "purchaseTime": 1, "acknowledged": false}""", ""))

        latestDialog().tap(android.R.id.button1) // buy now
        val buy = latestDialog()
        assertEquals(app.getString(R.string.share_this_template), buy.findViewById<TextView>(R.id.tv_title).text.toString())
        val options = buy.findViewById<RecyclerView>(R.id.rv_options)
        // The options fill in after the price query, so the test waits for the template option
        // showing €1.99.
        idleUntil("the template option with its price") {
            (options.adapter as BaseAdapter<*, *>).items.any { (it as BuyTemplateDialog.BuyTemplateOptions).secondaryText.contains("€1.99") }
        }

        // the subscription opens the paywall with the editor on the back stack
        options.tapItem(0)
        // The subscription option opens FragmentActivity at subscriptionFragment, passing
        // EditorActivity to return to.
        val paywall = shadowOf(editor).nextStartedActivity
        assertEquals(R.id.subscriptionFragment, paywall.getIntExtra("default_fragment", 0))
        assertEquals(EditorActivity::class.java, paywall.getSerializableExtra("backstack_activity"))

        // the template option buys it: verified with the server, the watermark goes, the purchase is consumed
        options.tapItem((options.adapter as BaseAdapter<*, *>).items.indexOfFirst { (it as BuyTemplateDialog.BuyTemplateOptions).id == "template" })
        // The template option is found by its id; after buying, the user gains access to QUOTE,
        // the engine's watermark goes, the watermark button hides and the in-app purchase is
        // consumed.
        idleUntil("the purchase verified") { app.user()!!.hasAccess(QUOTE) && !UnityPlayer.watermarked }
        assertEquals(View.GONE, editor.findViewById<View>(R.id.remove_watermark_btn).visibility)
        idleUntil("the purchase consumed") { BillingClient.newBuilder(app).build().queryPurchases(BillingClient.SkuType.INAPP).purchasesList.isEmpty() }
    }

    @Test
    fun backActsAsDoneAndItsUnsavedChangesDialogCancelsOrDeletesThenTheFeedOpens() {
        val controller = openEditor(BIRTHDAY)
        val editor = controller.get()

        // in an edit state, back acts as done
        editor.unitySelects("Rotate")
        // With a component selected, back deselects and restores defaultItems, sending
        // UnSelectAll, instead of leaving.
        editor.onBackPressed()
        idle(100)
        assertEquals(EditorControl.defaultItems.map { it.name }, editor.controls())
        assertEquals("UnSelectAll", UnityPlayer.sent.last().second)

        // unsaved changes: cancel stays, delete archives the project and opens the feed
        editor.onBackPressed()
        // button3, the neutral button, cancels: no activity starts.
        latestDialog().tap(android.R.id.button3)
        assertNull(shadowOf(editor).nextStartedActivity)
        val project = editor.mUnityPlayer!!.project.loadedTemplate.template.id
        editor.onBackPressed()
        // button2 deletes: the feed opens with fragment_open_source "editor", and the project
        // gains a join to an Archive tag.
        latestDialog().tap(android.R.id.button2)
        val feed = shadowOf(editor).nextStartedActivity
        assertEquals(FragmentActivity::class.java.name, feed.component!!.className)
        assertEquals("editor", feed.getStringExtra("fragment_open_source"))
        idleUntil("the project archived") {
            runBlocking { app.appDatabase.templateTagJoinDao().getJoin(project) }.any { it.tagId.endsWith(TemplateNetworkModel.SpecialTag.Archive.id) }
        }

        // leaving ends nothing: the app-wide billing stays, the editor opens again in the same process
        controller.pause().stop().destroy()
        // The billing manager still reports isActive after the editor is destroyed, and a second
        // editor opens in the same process.
        assertTrue(app.quaremexBilling.billingManager.isActive)
        openEditor(PARTY)
    }

    @Test
    fun templateOpenedFromTheFeedAfterAnotherSendsUnityOnlyItsOwnJson() {
        // A first editor is opened and destroyed so that anything it left behind would show in the
        // editor opened next from the feed.
        openEditor(BIRTHDAY).pause().stop().destroy()
        val feed = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Looked up again on each call, since the shown fragment and its list can change while the
        // feed loads.
        fun grid() = feed.shown()!!.requireView().findViewById<RecyclerView>(R.id.template_recycler_view)
        idleUntil("the feed") { (grid().adapter as GenericAdapter).currentList.size == 3 }
        UnityPlayer.sent.clear()
        // The tap is repeated inside the wait, as it starts the editor only once the item can
        // handle it.
        idleUntil("the editor started") {
            grid().holderAt(0).itemView.performClick()
            shadowOf(feed).peekNextStartedActivity() != null
        }
        idle(100)
        val opened = shadowOf(feed).nextStartedActivity
        val template = opened.getStringExtra(EditorActivity.INTENT_TEMPLATE)
        val editor = Robolectric.buildActivity(EditorActivity::class.java, opened).setup().get()
        idleUntil("the template loaded") { editor.mUnityPlayer!!.state in listOf(DynamicViewState.LOADED, DynamicViewState.PREVIEWING) }

        assertEquals(template, editor.mUnityPlayer!!.project.baseTemplate.template.id)
        // Exactly one LoadTemplateJson reaches Unity, so the earlier editor's JSON is not sent
        // again, and no JSON row exists under an empty id.
        assertEquals(1, UnityPlayer.sent.count { it.second == "LoadTemplateJson" })
        assertNull(runBlocking { app.appDatabase.templateJsonDao().getTemplateJsonById("") })
    }

    @Test
    fun backSavesTheUnsavedChangesThenTheFeedOpens() {
        val editor = openEditor(BIRTHDAY).get()
        val project = editor.mUnityPlayer!!.project.loadedTemplate.template.id
        editor.onBackPressed()
        // button1 saves before leaving: the feed opens and the project's row has local shareable
        // media.
        latestDialog().tap(android.R.id.button1)
        idleUntil("the feed") { shadowOf(editor).peekNextStartedActivity() != null }
        assertEquals(FragmentActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        assertTrue(runBlocking { app.appDatabase.templateDao().getTemplates(listOf(project)) }.single().hasLocalShareableMedia())
    }

    private fun projectFile(editor: EditorActivity, localPath: String) =
        File(editor.mUnityPlayer!!.project.path, localPath.removePrefix("local://"))

    /** The device's media store, holding [photos] in one folder. */
    class MediaStand : ContentProvider() {
        override fun onCreate() = true
        // Returns one row per entry of photos whatever the URI or selection: DATA gets the photo's
        // path, or null for a pending item, and every other requested column gets "Camera", so all
        // photos share one folder. The projection must be non-null, as !! requires.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                photos.forEach { photo -> addRow(projection!!.map { if (it == MediaStore.Images.Media.DATA) photo?.path else "Camera" }) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Kept in the companion so a test can set the rows before Robolectric creates the
             * provider.
             */
            var photos = listOf<File?>()
        }
    }

    /**
     * Ids of the feed templates the tests open, and PARTY's JSON id, whose Room row one test
     * replaces.
     */
    companion object {
        const val BIRTHDAY = "5f1c00000000000000000001"
        const val PARTY = "5f1c00000000000000000002"
        const val QUOTE = "5f1c00000000000000000003"
        const val PARTY_JSON = "5f1d00000000000000000002"
    }
}
