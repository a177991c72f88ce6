/*
 * Contract for anything that displays a given list of ExpandedItem objects.
 */
package app.quaremex.androidbase1.utils.editor.expanded.interfaces

import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem

interface ExpandedItemAdapter {
    fun display(items: List<ExpandedItem>)
}
