/*
 * A card that lists editor controls in a RecyclerView with equal spacing and snapping. initialize
 * must run first: it stores the callbacks, hands the view and lifecycle to LifecycleHandler, and
 * shows the default controls. A click goes through onEditorItemClicked to the control's onAction,
 * and its onView result goes to the ExpandedItemAdapter set by workWith. updateControlItems swaps
 * the list on the UI thread and works out whether the default or sharing set is showing.
 */
package app.quaremex.androidbase1.utils.editor.controlview.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.EqualSpacingItemDecoration
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControl
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControlOnClick
import app.quaremex.androidbase1.utils.editor.expanded.interfaces.ExpandedItemAdapter
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.lifecycle.LifecycleActionHandler
import app.quaremex.androidbase1.utils.lifecycle.LifecycleHandler

import org.jetbrains.anko.runOnUiThread

/**
 * [EditorControlsView] is a top-level View to render items to perform actions on the current edit
 * mode.
 *
 * @see EditorControlOnClick
 */
class EditorControlsView : CardView, LifecycleActionHandler {

    private val recyclerView: RecyclerView
    private val controlsAdapter: EditorControlsAdapter
    /**
     * Set only by initialize; updateControlItems compares against it, and reset shows it again.
     */
    private var defaultControlItems: List<EditorControl> = listOf()
    /**
     * Null until workWith is called; while it is null, a control's onView function is never
     * invoked.
     */
    private var expandedItemAdapter: ExpandedItemAdapter? = null
    private var callbacks: EditorCallbacks? = null

    /**
     * Posted rather than set, so observers see changes later, while isControlStateDefault changes
     * at once; both start true.
     */
    val isDefaultStateLiveData = MutableLiveData<Boolean>(true)
    private var isControlStateDefault: Boolean = true

    private var isSharingOptionsEnabled: Boolean = false


    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.layout_editor_control, this, true)

        recyclerView = findViewById(R.id.ec_rv)
        controlsAdapter = EditorControlsAdapter
            .newInstance(context, listOf()) { view, i -> onEditorItemClicked(view, i) }
        recyclerView.apply {
            adapter = controlsAdapter
            addItemDecoration(EqualSpacingItemDecoration(resources.getDimension(R.dimen.margin_8).toInt(), 0))
            LinearSnapHelper().attachToRecyclerView(this)
        }
    }

    /**
     * isDefaultState reads the field, so it reflects a change immediately even before the LiveData
     * value is delivered.
     */
    private fun setControlStateDefault(isDefault: Boolean) {
        isDefaultStateLiveData.postValue(isDefault)
        isControlStateDefault = isDefault
    }

    /**
     * Must be called before any control is clicked, or onEditorItemClicked throws
     * IllegalStateException.
     */
    fun initialize(
        lifecycle: Lifecycle,
        callbacks: EditorCallbacks,
        defaultControlItems: List<EditorControl>
    ) {
        this.callbacks = callbacks
        LifecycleHandler(this, lifecycle)
        this.defaultControlItems = defaultControlItems
        updateControlItems(defaultControlItems)
    }

    private fun onEditorItemClicked(view: View, position: Int) {
        assert(callbacks != null)
        if (callbacks == null)
            throw IllegalStateException("EditorControlView: EditorControlCallback must not be null.")

        // Perform the action and expand the view if required.
        controlsAdapter.items.getOrNull(position)?.let { control ->
            control.onClick.apply {
                // Both parts are optional and both run when present, onAction first.
                onAction?.invoke(callbacks!!)
                // The safe call skips evaluating the argument, so with no expanded adapter onView
                // is not run at all.
                onView?.let { expandedItemAdapter?.display(it.invoke(callbacks!!)) }
            }
        }
    }

    fun updateControlItems(editorControls: List<EditorControl>) {
        // Callers may be on any thread; the flags and adapter data are only changed on the UI
        // thread.
        context.runOnUiThread {
            // List equality compares elements, so an equal copy of the defaults also counts as
            // default; reset passes the stored list itself and always gets true.
            setControlStateDefault(editorControls == defaultControlItems)
            isSharingOptionsEnabled = editorControls == EditorControl.sharingItems
            controlsAdapter.setData(editorControls, recyclerView, true)
        }
    }

    fun isSharingEnabled(): Boolean {
        return isSharingOptionsEnabled
    }

    /**
     * Only the RecyclerView's visibility changes; the card itself stays visible.
     */
    fun show() {
        recyclerView.visible()
    }

    fun hide() {
        recyclerView.gone()
    }

    fun isDefaultState(): Boolean {
        return isControlStateDefault
    }

    fun reset() {
        updateControlItems(defaultControlItems)
    }

    fun workWith(expandedItemAdapter: ExpandedItemAdapter) {
        this.expandedItemAdapter = expandedItemAdapter
    }

    /**
     * No lifecycle event does any work here.
     */
    override fun onStart() {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onStop() {}

    override fun onDestroy() {}

}
