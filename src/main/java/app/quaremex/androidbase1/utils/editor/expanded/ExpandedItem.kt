/*
 * Base for the editor's expanded panels. Constructing an item inflates its layout at once, with no
 * parent, and then passes the view to an optional initializer. Subclasses implement recycle and
 * the property info observer, and the nested builder collects the layout id and initializer for
 * them.
 */
package app.quaremex.androidbase1.utils.editor.expanded

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.interfaces.PropertyInfoObserver

/**
 * A wrapper class for expanded views to add methods and properties
 *
 * The view may be linked to a [DVProperty]
 */
abstract class ExpandedItem(
        protected val context: Context,
        private val layoutId: Int,
        val property: DVProperty? = null,
        viewInitializer: ((View) -> Unit)? = null
) : PropertyInfoObserver {

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so view is already
     * inflated when the init block hands it to viewInitializer.
     */
    val view: View = inflate()

    init {
        viewInitializer?.invoke(view)
    }

    private fun inflate(): View = LayoutInflater.from(context).inflate(layoutId, null, false)

    abstract fun recycle()

    abstract class ExpandedItemBuilder(protected val context: Context, protected val property: DVProperty?) {

        protected var viewInitializer: ((View) -> Unit)? = null
        // -1 is not a layout resource, so withLayoutId has to set a real id before build, because
        // the item inflates it on construction.
        protected var layoutId: Int = -1

        fun initializeView(viewInitializer: ((View) -> Unit)?): ExpandedItemBuilder {
            this.viewInitializer = viewInitializer
            return this
        }

        fun withLayoutId(value: Int): ExpandedItemBuilder {
            this.layoutId = value
            return this
        }

        abstract fun build(): ExpandedItem
    }
}
