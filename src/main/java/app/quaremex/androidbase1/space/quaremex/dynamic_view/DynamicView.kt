/*
 * Coordinates an editor view with a remote renderer reached through connector. Methods that start
 * work set state to BLOCKED_WAITING and send a DVCommand, and the matching completion methods
 * (updateTemplateData, imageRenderingCompleted, renderingCompleted) store the result in project
 * and then fire the callback currently held in onTemplateData, onImageSaved or onRenderingEnded.
 * Each request either installs the caller's callback, wraps it so state returns to LOADED, or
 * keeps the current callback when none is given. saveRoutine chains the three round trips behind a
 * progress dialog and ends with saveProject. Listener changes are serialized by locking the
 * instance.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.network.models.TemplateJson
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.space.quaremex.QuaremexApplication
import app.quaremex.androidbase1.space.quaremex.QuaremexException
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.dialog.ProgressDialog
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControl
import app.quaremex.androidbase1.utils.getAlertDialogTheme

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.File
import java.util.SortedMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

interface DynamicView {
    // variables
    var state: DynamicViewState
    val project: DynamicViewProject
    val listeners : MutableList<DynamicViewCallback>
    val app: QuaremexApplication

    // callbacks
    var onOpenDialog: (open: EditorControl) -> Unit
    /**
     * Each of these callback fields holds one handler at a time, so assigning a new one replaces
     * the old one instead of adding to it.
     */
    var onRenderingEnded : (String) -> Unit
    var onImageSaved : (String) -> Unit
    var onTemplateData : (String) -> Unit
    var onProjectLoaded : (String, QuaremexException?) -> Unit
    var onComponentSelected : (componentNames: List<Any>) -> Unit
    var onPropertyInfo : (info: PropertyInfo) -> Unit

    // connector
    val connector: Connector
    // the Unity bridge
    val bridge: UnityBridge

    //
    // FUNCTIONS
    //

    fun initializeController() {
        state = DynamicViewState.INITIALIZED
    }

    fun unloadProject() {
        state = DynamicViewState.INITIALIZED
        project.unInitTemplate()
    }

    /**
     * The state stays LOADING after this returns. onProjectInit runs on the IO dispatcher's
     * thread, not the caller's, so a callback that touches views must switch threads itself.
     */
    fun initProjectWithTemplate(t: TemplateNetworkModel, user: User, coroutineScope: CoroutineScope, onProjectInit: (TemplateNetworkModel) -> Unit) {
        state = DynamicViewState.LOADING
        coroutineScope.launch(Dispatchers.IO) {
            // init the project with the template and hand the resulting model to the callback
            val model = this@DynamicView.project.initWithTemplate(t, user)
            onProjectInit.invoke(model)
        }
    }

    /**
     * The state becomes LOADED even when err is non-null; the error is only passed on to project
     * and to onProjectLoaded.
     */
    fun loadProject(name: String, err: QuaremexException?) {
        state = DynamicViewState.LOADED
        // tells the project that we are loading it
        this@DynamicView.project.loaded(name, this@DynamicView.connector, err)
        onProjectLoaded.invoke(name, err)
    }

    fun componentSelected (list: List<Any>) {
            onComponentSelected(list)
    }

    /**
     * With a null renderCallback, onImageSaved keeps its current handler, which saveRoutine relies
     * on. With resetState false, state stays BLOCKED_WAITING after the image arrives; with true,
     * the wrapper restores LOADED after the callback runs.
     */
    fun startImageRendering(renderCallback: ((String) -> Unit)? = null, resetState: Boolean = false) {
        // the state now is WAITING
        this@DynamicView.state = DynamicViewState.BLOCKED_WAITING
        if (renderCallback != null) {
            if (!resetState) {
                this@DynamicView.onImageSaved = renderCallback
            } else {
                this@DynamicView.onImageSaved = { output: String ->
                    renderCallback.invoke(output)
                    this@DynamicView.state = DynamicViewState.LOADED // reset the state lo loaded
                }
            }
        }
        // sends the command to save the preview image
        this@DynamicView.connector.sendCommand(DVCommand.SaveImage)
    }

    /**
     * Called when the SaveImage reply arrives. The file is stored in project before onImageSaved
     * fires, so the handler can read the saved preview.
     */
    fun imageRenderingCompleted(file: String) {
        this@DynamicView.project.savePreviewImage(File(file))
        onImageSaved.invoke(file)
    }

    // asks the controller to record the template video
    fun startRendering(renderCallback: ((String) -> Unit)? = null, resetState: Boolean = false) {
        // the state now is WAITING
        this@DynamicView.state = DynamicViewState.BLOCKED_WAITING
        // This follows the same pattern as startImageRendering. A null callback leaves
        // onRenderingEnded untouched, and resetState controls whether state returns to LOADED.
        if (renderCallback != null) {
            if (!resetState) {
                this@DynamicView.onRenderingEnded = renderCallback
            } else {
                this@DynamicView.onRenderingEnded = { output: String ->
                    renderCallback.invoke(output)
                    this@DynamicView.state = DynamicViewState.LOADED // reset the state lo loaded
                }
            }
        }
        // sends the command to start the rendering
        this@DynamicView.connector.sendCommand(DVCommand.RecordTemplate)
    }

    // will be called by the plugin when recording is ended
    fun renderingCompleted(file: String) {
        this@DynamicView.project.savePreviewVideo(File(file))
        onRenderingEnded.invoke(file)
    }

    /**
     * A null templateJson does nothing. The work runs in GlobalScope, so it is not cancelled with
     * any caller's lifecycle, and this method returns before the data is applied.
     */
    fun setTemplateData(json: TemplateJson) {
        json.templateJson?.let { exportedJson ->
            GlobalScope.launch (Dispatchers.IO){
                this@DynamicView.project.setTemplateData(exportedJson, connector)
            }
        }
    }

    /**
     * The empty callback exists only so that resetState takes effect: once the JSON arrives, state
     * goes back to LOADED.
     */
    fun saveTemplateJson() {
        this@DynamicView.requestTemplateData({
            // it resets itself, setting it back to loaded
        }, true)
    }

    /**
     * The old preview image and video are removed and the project archived before any step runs.
     * The map pairs each ProjectSaveState ordinal with a message and an action that sends the
     * request for the next piece of data. Each action passes no callback, so the handlers
     * installed below stay in place.
     */
    fun saveRoutine(context: Context, onRoutineCompleted: () -> Unit) {
        this@DynamicView.project.removePreviousImgAndVideo()
        this@DynamicView.project.archive(true)
        val progressMap: SortedMap<Int, ProgressDialog.ProgressState> = sortedMapOf(
             ProjectSaveState.NONE.ordinal to ProgressDialog.ProgressState(
                 QuaremexConfiguration.getString(R.string.preparing_to_save, context)
             ) { this@DynamicView.requestTemplateData() },
            ProjectSaveState.SAVING_JSON.ordinal to ProgressDialog.ProgressState(
                QuaremexConfiguration.getString(R.string.project_save_step_0, context)
            ) { this@DynamicView.startImageRendering() },
            ProjectSaveState.SAVING_IMG.ordinal to ProgressDialog.ProgressState(
                QuaremexConfiguration.getString(R.string.project_save_step_1, context)
            ) { this@DynamicView.startRendering() },
            ProjectSaveState.SAVING_VID.ordinal to ProgressDialog.ProgressState(
                QuaremexConfiguration.getString(R.string.project_save_step_2, context)
            ) { this@DynamicView.saveProject() }
        )
        // When the dialog finishes, it waits 1000 ms, dismisses itself, then calls
        // onRoutineCompleted.
        val progressDialog = ProgressDialog(
            context,
             R.string.saving_project,
            progressMap,
            { dialog ->
                Handler().postDelayed({
                    dialog.dismiss()
                    onRoutineCompleted.invoke()
                }, 1000)
            }
        )
        // The value passed in is used as an index into ProjectSaveState.values(), so it must be a
        // valid ordinal, or the lookup throws. The project is saved at every increment.
        progressDialog.onIncrement = {
            this@DynamicView.project.saveState = ProjectSaveState.values()[it]
            this@DynamicView.project.save()
        }
        progressDialog.show()


        // make modifications to the progress of the saving operation
        this@DynamicView.onTemplateData =  {
            progressDialog.incrementState()
            this@DynamicView.onTemplateData = { }
        }
        // when the preview image is saved
        this@DynamicView.onImageSaved =  {
            progressDialog.incrementState()
            this@DynamicView.onImageSaved = { }
        }
        // the rendering ended,
        this@DynamicView.onRenderingEnded =  {
            progressDialog.incrementState()
            this@DynamicView.onRenderingEnded = { }
        }
        // start with the json step
        this@DynamicView.project.saveState = ProjectSaveState.SAVING_JSON
        // The handlers above must be set before this first increment, since the requests it leads
        // to may be answered at any time afterwards.
        progressDialog.incrementState()
    }

    // request the projectData to the controller plugin
    fun requestTemplateData(callback: ((String) -> Unit)? = null, resetState: Boolean = false) {
        // the state now is WAITING
        this@DynamicView.state = DynamicViewState.BLOCKED_WAITING
        // This follows the same callback rules as startImageRendering: null keeps the current
        // onTemplateData, and resetState wraps the callback to restore LOADED afterwards.
        if (callback != null) {
            if (!resetState) {
                this@DynamicView.onTemplateData = callback
            } else {
                this@DynamicView.onTemplateData = { json: String ->
                    callback(json)
                    this@DynamicView.state = DynamicViewState.LOADED // reset the state lo loaded
                }
            }
        }
        // sends the command to request the full template json
        this@DynamicView.connector.sendCommand(DVCommand.RequestFullTemplateJson)
    }

    /**
     * optString yields an empty string when "property" is absent. If no EditorControl matches the
     * name, nothing is opened.
     */
    fun onOpenDialog(jsonObject: JSONObject) {
        // get the name of the property to edit
        val dialogName = jsonObject.optString("property")
        val editorControl: EditorControl? =
            EditorControl.getEditorControlButton(dialogName)
        if (editorControl != null)
            onOpenDialog.invoke(editorControl)
    }

    /**
     * The JSON is committed to the loaded model before onTemplateData runs, so the handler sees
     * the updated data.
     */
    fun updateTemplateData(json: String) {
        this@DynamicView.project.loadedJson.commitJson(json, this@DynamicView.app)
        this@DynamicView.onTemplateData.invoke(json)
    }

    /**
     * This is the last save step. It resets both the project's own state and this view's state.
     */
    fun saveProject() {
        this@DynamicView.project.save()
        // reset the project state
        this@DynamicView.project.state = DynamicViewProjectState.INIT
        this@DynamicView.state = DynamicViewState.LOADED // reset the state lo loaded
    }

    /**
     * Listeners are unique by callbackId. A second listener with an existing id is rejected and
     * false is returned, whether or not it is the same object.
     */
    fun addOnStateChangeListener(dynamicViewCallback: DynamicViewCallback): Boolean {
        synchronized(this@DynamicView) {
            var contains = false
            this@DynamicView.listeners.forEach {
                if (dynamicViewCallback.callbackId == it.callbackId) {
                    contains = true
                }
            }
            return if (!contains) {
                this@DynamicView.listeners.add(dynamicViewCallback)
                true
            } else false
        }
    }

    /**
     * Only the first listener with a matching id is removed. The return value is false when no
     * listener has that id.
     */
    fun removeOnStateChangeLister(callbackId: Int): Boolean {
        synchronized(this@DynamicView) {
            val oldListener = this@DynamicView.listeners.find {
                it.callbackId == callbackId
            }
            return if (oldListener != null) {
                this@DynamicView.listeners.remove(oldListener)
            } else false
        }
    }

    fun showSaveProjectEditNameDialog(context: Context, user: User, coroutineScope: CoroutineScope, onSuccess: () -> Unit) {

        val v = LayoutInflater.from(context).inflate(R.layout.layout_dialog_save_project, null)

        val textInputEditText = v.findViewById<TextInputEditText>(R.id.et_project_name)
        val textInputLayout = v.findViewById<TextInputLayout>(R.id.project_name_input_layout)
        textInputEditText.setText(this@DynamicView.project.humanReadableProjectName)

        // The positive button gets a null listener here. Its real click handler is set after the
        // dialog is shown, so a click does not dismiss the dialog automatically and it stays open
        // while the name is checked.
        val alertDialog = AlertDialog.Builder(context, getAlertDialogTheme(context))
            .setTitle(R.string.save_project)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setView(v)
            .create()

        alertDialog.setOnShowListener { dialog ->
            val button: Button = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener { _ ->
                textInputLayout.error = ""
                // A blank or empty name does nothing and shows no error. The previous error is
                // cleared on every click.
                textInputEditText.text?.trim()?.toString()?.let { name ->
                    if (name.isNotBlank()) {
                        this@DynamicView.project.checkIfProjectNameIsValid(
                            coroutineScope,
                            user.id,
                            name,
                            {
                                // The validity callbacks can come back off the UI thread, so the
                                // dismiss and the error message are both posted to it.
                                context.runOnUiThread {
                                    alertDialog.dismiss()
                                    onSuccess()
                                }
                            },
                            {
                                context.runOnUiThread {
                                    textInputLayout.error = QuaremexConfiguration.getString(R.string.project_exist_erorr, context)
                                }
                            }
                        )
                    }
                }

            }
        }
        alertDialog.show()

    }
}
