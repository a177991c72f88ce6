/*
 * A bottom sheet that shows a list of expanded items inside a card and asks the editor connector
 * for the value of each item's property. initialize must be called first: it stores the callbacks
 * and lifecycle, registers with LifecycleHandler and attaches the BottomSheetBehavior that show,
 * hide and isVisible use. display recycles the previous items, adds the new views and, for each
 * item with a named property, waits on the shared LiveData with a one-shot observer and then sends
 * a request command. updatePropertyInfo feeds replies into that LiveData, and collapsing the sheet
 * or destroying the lifecycle drops observers still waiting.
 */
package app.quaremex.androidbase1.utils.editor.bottomsheet

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVCommand
import app.quaremex.androidbase1.space.quaremex.dynamic_view.PropertyInfo
import app.quaremex.androidbase1.utils.collapse
import app.quaremex.androidbase1.utils.expand
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.expanded.interfaces.ExpandedItemAdapter
import app.quaremex.androidbase1.utils.editor.expanded.interfaces.PropertyInfoObserver
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.lifecycle.LifecycleActionHandler
import app.quaremex.androidbase1.utils.lifecycle.LifecycleHandler
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.HashMap

class BottomSheetView : FrameLayout, LifecycleActionHandler, ExpandedItemAdapter, LifecycleOwner {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // inflate the layouts
        val inflater : LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with attachToRoot true makes the layout a child of this FrameLayout, so the
        // card lookup below only works after this call.
        inflater.inflate(R.layout.layout_editor_bottomsheet, this, true)
        cardView = findViewById(R.id.eb_cardview)
    }

    private var bottomSheetStateChangeListener: ((View, Int) -> Unit)? = null
    /**
     * Makes repeated initialize calls keep the first behavior and callback instead of building new
     * ones.
     */
    private var isBottomSheetInitialized = false
    private var callbacks: EditorCallbacks? = null
    /**
     * Assigned only in initializeBottomSheet, so show, hide or isVisible before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bottomSheetBehavior : BottomSheetBehavior<FrameLayout>
    private var boundLifecycle: Lifecycle? = null
    private var propertyInfoLiveData: MutableLiveData<PropertyInfo> =
        MutableLiveData<PropertyInfo>()
    /**
     * Keyed by the item's view so removeViews can find each item again from the card's children;
     * adding the same view twice keeps only the later item.
     */
    private val addedExpandedItems = HashMap<View, ExpandedItem>()
    private val cardView: CardView

    private fun initializeBottomSheet() {
        if (isBottomSheetInitialized) return
        // BottomSheetBehavior.from throws IllegalArgumentException unless this view's layout
        // params are CoordinatorLayout params carrying a BottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from(this)
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                bottomSheetStateChangeListener?.invoke(bottomSheet, newState)
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Replies that arrive after the sheet collapses then reach no observer, so
                    // they update no item.
                    propertyInfoLiveData.removeObservers(this@BottomSheetView)
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        isBottomSheetInitialized = true
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
    }

    val isVisible: Boolean
        get() {
            // Dragging, settling, collapsed and hidden states all report false.
            return bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
        }

    fun initialize(lifecycle: Lifecycle, callbacks: EditorCallbacks) {
        this.callbacks = callbacks
        boundLifecycle = lifecycle
        LifecycleHandler(this, lifecycle)
        initializeBottomSheet()
    }

    fun addOnStateChangeListener(bottomSheetStateChangeListener: ((View, Int) -> Unit)?) {
        this.bottomSheetStateChangeListener = bottomSheetStateChangeListener
    }

    fun show() {
        bottomSheetBehavior.expand()
    }

    fun hide() {
        bottomSheetBehavior.collapse()
        // Items are recycled as soon as the collapse is requested, not when it finishes.
        removeViews()
    }

    private fun removeViews() {
        // recycle their views
        for (view in cardView.children)
            // A child with no entry in the map is removed below without being recycled.
            addedExpandedItems[view]?.recycle()
        // clear all the views
        cardView.removeAllViews()
        addedExpandedItems.clear()
    }

    // when the lifecycle is destroyed, detach all the views previously added and clear the map
    override fun onDestroy() {
        // remove all the observers
        propertyInfoLiveData.removeObservers(this)
        // recycle all the views
        removeViews()
    }

    override fun onResume() {}
    override fun onPause() {}
    override fun onStart() {}
    override fun onStop() {}

    override fun display(items: List<ExpandedItem>) {
        // recycle all the views that are added
        removeViews()
        // add new views
        for (item in items) {
            addedExpandedItems[item.view] = item  // link this view to our expanded item
            cardView.addView(item.view)   // add the item content to the cardView
            // Items without a property are still shown but never request data.
            val property = item.property ?: continue
            val propertyName = property.propertyName
            if (callbacks != null && propertyName != null) {
                // The observer is registered before the request is sent, so the reply finds it
                // waiting; an item with a named property that is not a PropertyInfoObserver throws
                // ClassCastException here.
                observePropertyInfo(propertyName, item as PropertyInfoObserver)
                requestPropertyInfo(propertyName)
            }
        }
        show()
    }

    private fun requestPropertyInfo(name: String) {
        if (callbacks == null) return
        callbacks!!.connector().sendCommand(DVCommand.RequestPropertyInfo, name)
    }

    private fun observePropertyInfo(name: String, observer: PropertyInfoObserver) {
        // Every item shares one LiveData, so each observer ignores replies for other names and
        // stays registered until its own name arrives.
        observeValueOnce(propertyInfoLiveData, {
            // must not be null
            it != null
                    // only match the requested property name
                    && it.name == name
        }, {
            // Clearing matters because LiveData hands its latest value to each new active
            // observer, so a later request for the same name would otherwise be answered by the
            // old reply; a null value returns early without clearing, but the observer is still
            // removed.
            observer.onObserverUpdate(it?.value ?: return@observeValueOnce)
            // clear the live data
            propertyInfoLiveData.postValue(null)
        })
    }

    /**
     * Observes liveData under this view's lifecycle until a value passes shouldRemoveObserver, so
     * removeObservers(this) also drops an observer that is still waiting.
     */
    private fun <T> observeValueOnce(liveData: LiveData<T>, shouldRemoveObserver: (T?) -> Boolean, callback: (T?) -> Unit) {
        liveData.observe(this, object : Observer<T> {
            override fun onChanged(value: T?) {
                // The null posted to clear the data fails the check, so it never ends a waiting
                // observer.
                if (shouldRemoveObserver(value)) {
                    callback(value)
                    liveData.removeObserver(this)
                }
            }
        })
    }

    /**
     * Throws NullPointerException if the lifecycle is asked for before initialize.
     */
    override fun getLifecycle(): Lifecycle = boundLifecycle!!

    /**
     * A result is only delivered if an observer for its name is still registered when the posted
     * task runs.
     */
    fun updatePropertyInfo(result: PropertyInfo) {
        // May be called from any thread; each result is set on the main thread in turn, so results
        // that arrive close together all reach their observers.
        Handler(Looper.getMainLooper()).post { propertyInfoLiveData.value = result }
    }

}
