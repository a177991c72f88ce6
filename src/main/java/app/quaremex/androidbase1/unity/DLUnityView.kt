/*
 * Hosts a Unity player as a DynamicView. At construction it creates its bridge, project and
 * connector from this view and the application. Callback slots start as no-ops. Assigning state
 * hands the old and new values to every registered listener under a lock on this view.
 */
package app.quaremex.androidbase1.unity

import android.content.Context

import app.quaremex.androidbase1.space.quaremex.QuaremexApplication
import app.quaremex.androidbase1.space.quaremex.QuaremexException
import app.quaremex.androidbase1.space.quaremex.dynamic_view.Connector
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicView
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewCallback
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewProject
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewState
import app.quaremex.androidbase1.space.quaremex.dynamic_view.PropertyInfo
import app.quaremex.androidbase1.space.quaremex.dynamic_view.UnityBridge
import app.quaremex.androidbase1.unity.utils.UnityAndroidBridge
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControl

import com.unity3d.player.UnityPlayer

import kotlin.properties.Delegates

class DLUnityView(override val app: QuaremexApplication, context: Context) :
	UnityPlayer(context), DynamicView {

	override val listeners = mutableListOf<DynamicViewCallback>()

	override val bridge: UnityBridge = UnityAndroidBridge(this)
	override val project = DynamicViewProject(app)

	override val connector = Connector.getInstance(this)

	/**
	 * These defaults do nothing, so invoking a slot before a caller assigns it is harmless.
	 */
	override var onProjectLoaded: (String, QuaremexException?) -> Unit = { _, _ -> }
	override var onRenderingEnded: (String) -> Unit = { }
	override var onImageSaved: (String) -> Unit = { }

	override var onComponentSelected: (List<Any>) -> Unit = { }
	override var onPropertyInfo: (PropertyInfo) -> Unit = { }
	override var onTemplateData: (String) -> Unit = { }
	override var onOpenDialog: (EditorControl) -> Unit = { }

	// Every state change is forwarded to the registered listeners
	override var state: DynamicViewState by Delegates.observable(DynamicViewState.NONE) { _, oldState, newState ->
		onStateChange(oldState, newState)
	}

	/**
	 * Delegates.observable calls this on every assignment, even when the value is unchanged, so
	 * NONE to NONE still notifies. Callbacks run on the assigning thread while holding the view's
	 * monitor.
	 */
	private fun onStateChange(oldState: DynamicViewState, newState: DynamicViewState) {
		synchronized(this) {
			listeners.forEach {
				it.stateCallback.invoke(oldState, newState)
			}
		}
	}
}
