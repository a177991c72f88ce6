/*
 * Carries what a control does: an optional DVProperty, an onAction callback run with
 * EditorCallbacks and an onView callback returning ExpandedItem panels, all null by default.
 */
package app.quaremex.androidbase1.utils.editor.controlview.models

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

data class EditorControlOnClick(
        val property: DVProperty? = null,
        var onAction: ((EditorCallbacks) -> Unit)? = null,
        var onView: ((EditorCallbacks) -> List<ExpandedItem>)? = null)
