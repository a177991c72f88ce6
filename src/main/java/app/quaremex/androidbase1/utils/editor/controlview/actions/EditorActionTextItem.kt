/*
 * Creates the text-change listener that the text action attaches to its edit text; each change is
 * turned into a String and set as the Text property.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

typealias EditorActionTextItem = (chars: CharSequence) -> Unit

fun getEditorActionTextItem(
    editorCallbacks: EditorCallbacks
): EditorActionTextItem {
    return { chars ->
        val value = chars.toString()
        // An empty text is sent as a single space
        editorCallbacks.connector()
            .setProperty(DVProperty.Text, value.ifEmpty { " " })
    }
}
