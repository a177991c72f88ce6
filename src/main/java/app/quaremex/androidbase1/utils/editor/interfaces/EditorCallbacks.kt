/*
 * Defines what an editor component can ask of its host: access to shared objects and callbacks for
 * actions that only the host can perform.
 */
package app.quaremex.androidbase1.utils.editor.interfaces

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.space.quaremex.dynamic_view.Connector
import app.quaremex.androidbase1.space.quaremex.unitycontainer.UnityContainer
import app.quaremex.androidbase1.unity.DLUnityView
import app.quaremex.androidbase1.utils.editor.bottomsheet.BottomSheetView
import app.quaremex.androidbase1.utils.editor.controlview.base.EditorControlsView

import kotlinx.coroutines.CoroutineScope

/**
 * Exposes the host activity, app, Unity container, coroutine scope and editor views. It also
 * declares project, template, audio, premium, permission and snackbar actions that the implementer
 * carries out.
 */
interface EditorCallbacks {

    val context: Context

    fun activity(): AppCompatActivity

    fun quaremexApp(): QuaremexApp

    fun unityContainer(): UnityContainer

    fun coroutineScope(): CoroutineScope

    fun connector(): Connector

    fun bottomSheetView(): BottomSheetView

    fun unityPlayer(): DLUnityView

    fun editorControlsView(): EditorControlsView

    fun initProject(templateModel: TemplateNetworkModel, user: User)

    fun browseAudio()

    fun getSubTemplates()

    fun onTemplateLiked(model: TemplateNetworkModel): String

    fun loadSubTemplate(template: Template)

    /**
     * text defaults to null. A caller that omits it must pass actionButtonName by name, because
     * that parameter follows the defaulted one.
     */
    fun showPremium(text: String? = null, actionButtonName: String)

    fun askPermissions(permissions: List<String>, onSuccess: () -> Unit, onError: () -> Unit)

    fun showSnackBar(message: String)
}
