/*
 * Builds an expanded editor item that hands its view to a GallerySheet in init, together with an
 * activity, the QuaremexApp, a DynamicView, a multi-selection flag and success and error
 * callbacks. Only the nested Builder calls the private constructor. The Builder collects these
 * pieces through chained setters, and build checks that layoutId, activity, quaremexApp and
 * dynamicView are set before constructing. Context, layoutId, property and viewInitializer go
 * straight to ExpandedItem.
 */
package app.quaremex.androidbase1.utils.editor.expanded.items

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicView
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.gallery.GallerySheet

class GallerySheetItem private constructor(
    context: Context,
    layoutId: Int,
    property: DVProperty?,
    viewInitializer: ((view: View) -> Unit)?,
    activity: FragmentActivity,
    quaremexApp: QuaremexApp,
    dynamicView: DynamicView,
    isMultiSelectionEnabled: Boolean,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) : ExpandedItem(context, layoutId, property, viewInitializer) {

    /**
     * Runs after the ExpandedItem constructor, passing its view to GallerySheet along with the
     * dependencies the builder supplied.
     */
    init {
        GallerySheet(
            view,
            activity,
            quaremexApp,
            dynamicView,
            isMultiSelectionEnabled,
            onSuccess,
            onError
        )
    }

    /**
     * Left empty; the constructor arguments are not kept as fields, so this item has nothing of
     * its own to release.
     */
    override fun recycle() {
    }

    /**
     * Observed values are ignored by this item.
     */
    override fun onObserverUpdate(value: String) {

    }

    class Builder(
        context: Context,
        property: DVProperty?
    ): ExpandedItemBuilder(context, property) {
        /**
         * Required dependencies start null and are checked in build.
         */
        private var activity: FragmentActivity? = null
        private var isMultiSelectionEnabled = false
        private var quaremexApp: QuaremexApp? = null
        private var dynamicView: DynamicView? = null
        /**
         * Callbacks default to empty lambdas, so setting listeners is optional.
         */
        private var onSuccess: () -> Unit = {}
        private var onError: (String) -> Unit = {}

        fun withActivity(activity: FragmentActivity): Builder {
            this.activity = activity
            return this
        }

        /**
         * Calling this without an argument sets multi-selection to false, the same as the initial
         * value.
         */
        fun multiSelectionOn(isEnabled: Boolean = false): Builder {
            this.isMultiSelectionEnabled = isEnabled
            return this
        }

        fun withQuaremexApp(quaremexApp: QuaremexApp): Builder {
            this.quaremexApp = quaremexApp
            return this
        }

        fun withDynamicView(dynamicView: DynamicView): Builder {
            this.dynamicView = dynamicView
            return this
        }

        fun listenSuccess(successListener: () -> Unit): Builder {
            this.onSuccess = successListener
            return this
        }

        fun listenError(errorListener: (String) -> Unit): Builder {
            this.onError = errorListener
            return this
        }

        /**
         * Fails fast with IllegalStateException on the first missing requirement, in the order
         * layoutId, activity, quaremexApp, dynamicView; a layoutId of -1 counts as unset.
         */
        override fun build(): GallerySheetItem {
            if (layoutId == -1) {
                throw(IllegalStateException("layoutId can not be empty."))
            }
            if (activity == null) {
                throw(IllegalStateException("activity can not be null."))
            }
            if (quaremexApp == null) {
                throw(IllegalStateException("quaremexApp can not be null."))
            }
            if (dynamicView == null) {
                throw(IllegalStateException("dynamicView can not be null."))
            }
            // The !! operators cannot throw here because each property was checked above; they are
            // needed because mutable properties do not smart-cast.
            return GallerySheetItem(
                context,
                layoutId,
                property,
                viewInitializer,
                activity!!,
                quaremexApp!!,
                dynamicView!!,
                isMultiSelectionEnabled,
                onSuccess,
                onError
            )
        }
    }
}
