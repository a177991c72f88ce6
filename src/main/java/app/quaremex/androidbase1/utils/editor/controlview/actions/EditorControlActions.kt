/*
 * Defines the editor's control-bar actions as shared EditorControlOnClick values, built from
 * optional DVProperty values and handler lambdas. Sharing runs as a chain: getSharingCallback asks
 * for a project name, showSaveProjectProgressDialog saves the project or reuses a saved one, and
 * onProjectSave checks template access, previews the 1080 export and then rebinds the four share
 * buttons to that file. Those four buttons are created with only null arguments and get an
 * onAction only from updateShareActions, so they act on whatever export was last bound. Image
 * pickers ask for storage permission before opening the gallery sheet.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.net.Uri
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControl
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControlOnClick
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.expanded.ItemFactory
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.launchInstaPost
import app.quaremex.androidbase1.utils.launchInstaStory
import app.quaremex.androidbase1.utils.launchWhatsappShare
import app.quaremex.androidbase1.utils.openShareIntent
import app.quaremex.androidbase1.utils.saveFileToGallery
import java.io.File

/**
 * Overwrites onAction on the four top-level share buttons so each lambda captures this type and
 * file; every later call replaces the earlier bindings. Instagram goes to a post or a story
 * depending on the base template's isPost flag.
 */
private fun updateShareActions(type: String, file: File) {
    editorActionShareBtn.onAction = { callbacks -> callbacks.activity().openShareIntent(type, file) }

    editorActionInstagramBtn.onAction = { callbacks ->
        if (callbacks.unityPlayer().project.baseTemplate.isPost) callbacks.activity().launchInstaPost(type, file)
        else callbacks.activity().launchInstaStory(type, file)
    }

    editorActionWhatsappBtn.onAction = { callbacks ->
        callbacks.activity().launchWhatsappShare(type, file)
    }

    // Writes the file into the gallery and reports the path returned by saveFileToGallery.
    editorActionDownloadBtn.onAction = { callbacks ->
        val savedPath = saveFileToGallery(callbacks.context, file, type)
        callbacks.showSnackBar("File saved at $savedPath")
    }
}

/**
 * Reads the 1080 video path first; for image sharing it is replaced by the 1080 image path and the
 * MIME type becomes image/jpeg.
 */
private fun EditorCallbacks.onProjectSave(isImageSharing: Boolean) {
    val type: String
    var data = unityPlayer().project.loadedTemplate.template.getVideoAt("1080")
    if (!isImageSharing) {
        type = "video/mp4"
    } else {
        type = "image/jpeg"
        data = unityPlayer().project.loadedTemplate.template.getImageAt("1080")
    }
    // A path starting with "http" ends the flow here, before the preview, the button rebinding and
    // the switch to sharing items.
    if (data.startsWith("http")) return

    if (unityPlayer().project.loadedTemplate.isPaid) {
        // Comparing with != true sends both a missing user and a user without access to the
        // premium prompt, and the function stops before anything is shared.
        if (quaremexApp().user()?.hasAccess(unityPlayer().project.baseTemplateId) != true) {
            showPremium(
                QuaremexConfiguration.getString(R.string.premium_subscription_template_message, context),
                "share_layout"
            )
            return
        }
    }

    if (!isImageSharing) unityContainer().play(Uri.parse(data))
    else unityContainer().showImage(data)

    updateShareActions(type, File(Uri.parse(data).path))
    // The share buttons are bound before the sharing items are shown, so they already carry this
    // export when the user taps them.
    editorControlsView().updateControlItems(EditorControl.sharingItems)
}

/**
 * A project that is already saved goes straight to onProjectSave. Otherwise saveRoutine runs, and
 * its completion block shows a message, re-runs initProject when a user exists, and then calls
 * onProjectSave.
 */
private fun EditorCallbacks.showSaveProjectProgressDialog(isImageSharing: Boolean) = when {
    unityPlayer().project.isAlreadySaved() -> run {
        showSnackBar(QuaremexConfiguration.getString(R.string.project_already_saved, context))
        onProjectSave(isImageSharing)
    }
    else -> unityPlayer().saveRoutine(context) {
        showSnackBar(QuaremexConfiguration.getString(R.string.project_saved, context))
        quaremexApp().user()?.let { initProject(unityPlayer().project.loadedTemplate, it) }
        onProjectSave(isImageSharing)
    }
}

/**
 * Does nothing when there is no user. The name dialog's completion block starts the save-and-share
 * flow.
 */
private fun getSharingCallback(isImageSharing: Boolean = false) = EditorControlOnClick(null, { callbacks ->
    callbacks.quaremexApp().user()?.let {
        callbacks.unityPlayer().showSaveProjectEditNameDialog(callbacks.context, it, callbacks.coroutineScope()) {
            callbacks.showSaveProjectProgressDialog(isImageSharing)
        }
    }
}, null)

fun getHeightOrWidthSeekBar(property: DVProperty, callbacks: EditorCallbacks): List<ExpandedItem> {
    // Writes the value with one decimal into the seekbar_text view found under the seek bar's
    // parent, then sends it to the connector as a string.
    val onProgressChange: (SeekBar, Float, Boolean) -> Unit = { seekBar, progress, b ->
        (seekBar.parent as View).findViewById<TextView>(R.id.seekbar_text)?.apply {
            text = String.format("%.1f", progress)
        }
        callbacks.connector().setProperty(property, progress.toString())
    }

    val seekBar = ItemFactory.seekBar(
        context = callbacks.context,
        property = property,
        min = 50,
        max = 2500,
        step = 10f,
        onObserve = { seekBar, s ->
            // Converts the stored value back into a progress step, falling back to the minimum
            seekBar.progress = (((if (s.isEmpty()) 50.0 else s.toDouble()) - 50) / 10f).toInt()
        },
        viewInitializer = heightOrWidthViewAction,
        onSeekBarChangeListener = onProgressChange
    )

    return listOf(seekBar)
}

/**
 * The gallery sheet gets callbacks that hide the bottom sheet and show snack-bar messages.
 */
fun createGallerySheetItem(isMultiSelection: Boolean, callbacks: EditorCallbacks) =
    ItemFactory.gallerySheet(
        callbacks.context,
        null,
        callbacks.activity(),
        callbacks.quaremexApp(),
        callbacks.unityPlayer(),
        { callbacks.bottomSheetView().hide() },
        { callbacks.showSnackBar(it) },
        isMultiSelection
    )

private fun createImageCallback(isMultiSelection: Boolean) = EditorControlOnClick(null, { callbacks ->
    callbacks.askPermissions(listOf(WRITE_EXTERNAL_STORAGE), {
        callbacks.bottomSheetView().display(listOf(createGallerySheetItem(isMultiSelection, callbacks)))
    }, {
        callbacks.showSnackBar(QuaremexConfiguration.getString(R.string.storage_permission, callbacks.context))
    })
})

val editorActionRemoveWatermark = EditorControlOnClick(null, removeWatermarkAction, null)

val editorActionEdit = EditorControlOnClick(null, editAction, null)

val editorActionPreview = EditorControlOnClick(null, previewAction, null)

val editorActionSetRealtimeClockRecording = EditorControlOnClick(null, setRealtimeClockRecordingAction, null)

/**
 * Each of these values passes an optional DVProperty, then a click handler, then a third handler.
 * The share buttons below pass only nulls and receive their onAction later.
 */
val editorActionSelectParent = EditorControlOnClick(DVProperty.SelectParent, selectParentAction, null)

val editorActionDelete = EditorControlOnClick(null, deleteAction, null)

val editorActionReset = EditorControlOnClick(null, resetAction, null)

val editorActionShareBtn = EditorControlOnClick(null, null, null)

val editorActionInstagramBtn = EditorControlOnClick(null, null, null)

val editorActionWhatsappBtn = EditorControlOnClick(null, null, null)

val editorActionDownloadBtn = EditorControlOnClick(null, null, null)

/**
 * Both sharing entries use the same flow, and only the exported media type differs.
 */
val editorActionImageShare = getSharingCallback(isImageSharing = true)

val editorActionVideoShare = getSharingCallback(isImageSharing = false)

/**
 * From here on, entries pass null as the second argument and supply only the third handler.
 */
val editorActionDuration = EditorControlOnClick(DVProperty.Duration, null, durationAction)

val editorActionRotate = EditorControlOnClick(DVProperty.Rotate, null, rotateAction)

val editorActionHeight = EditorControlOnClick(DVProperty.Height, null, heightAction)

val editorActionWidth = EditorControlOnClick(DVProperty.Width, null, widthAction)

val editorActionZoom = EditorControlOnClick(DVProperty.Zoom, null, zoomAction)

val editorActionAudio = EditorControlOnClick(DVProperty.Audio, null, audioAction)

val editorActionFont = EditorControlOnClick(DVProperty.Font, null, fontAction)

val editorActionQuality = EditorControlOnClick(null, null, qualityAction)

val editorActionColor = EditorControlOnClick(DVProperty.Color, null, colorAction)

val editorActionText = EditorControlOnClick(DVProperty.Text, null, textAction)

val editorActionImage = createImageCallback(isMultiSelection = false)

/**
 * Has the same single-selection setup as editorActionImage but is a separate instance.
 */
val editorActionSlideShowAddImage = createImageCallback(isMultiSelection = false)

val editorActionSlideShowAddImages = createImageCallback(isMultiSelection = true)

/**
 * The only entry that supplies both a second and a third handler.
 */
val editorActionAddText = EditorControlOnClick(null, addTextAction, addTextSecondAction)
