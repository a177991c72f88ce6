/*
 * An item is made only through Builder, whose build rejects an unset layoutId. Construction finds
 * edit_text and attaches the text watcher. The watcher forwards user edits to onTextChange.
 * onObserverUpdate raises isUpdatingFromObserver around its own setText so that the text it sets
 * is not echoed back. recycle detaches the watcher.
 */
package app.quaremex.androidbase1.utils.editor.expanded.items

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem

/**
 * An edit field (R.id.edit_text in the layout) whose every change goes to onTextChange. The
 * property's current value, once it arrives, fills the field without being sent back.
 */
class EditTextItem private constructor(
    context: Context,
    layoutId: Int,
    property: DVProperty?,
    viewInitializer: ((View) -> Unit)?,
    private val onTextChange: ((CharSequence) -> Unit)?
) : ExpandedItem(context, layoutId, property, viewInitializer) {

    /**
     * A layout without edit_text throws when the item is constructed.
     */
    private val editText: EditText =
        view.findViewById(R.id.edit_text) ?: throw IllegalStateException("Unable to find edit_text in the layout")

    /**
     * This flag is true only inside onObserverUpdate. setText fires onTextChanged synchronously,
     * so the watcher sees the flag while it is set.
     */
    private var isUpdatingFromObserver = false

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // A null sequence is reported as an empty string.
            if (!isUpdatingFromObserver) onTextChange?.invoke(s ?: "")
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * This block must stay below the editText and textWatcher declarations, because properties are
     * initialized in declaration order.
     */
    init {
        editText.addTextChangedListener(textWatcher)
    }

    override fun onObserverUpdate(value: String) {
        isUpdatingFromObserver = true
        editText.setText(value)
        // Moves the cursor to the end of the text that was just set.
        editText.setSelection(editText.text.length)
        isUpdatingFromObserver = false
    }

    /**
     * The watcher is not added back, so edits made after recycle no longer reach onTextChange.
     */
    override fun recycle() {
        editText.removeTextChangedListener(textWatcher)
    }

    class Builder(
        context: Context,
        property: DVProperty?
    ) : ExpandedItemBuilder(context, property) {

        private var onTextChange: ((CharSequence) -> Unit)? = null

        fun setOnTextChange(listener: ((CharSequence) -> Unit)?): Builder {
            onTextChange = listener
            return this
        }

        override fun build(): EditTextItem {
            // A value of -1 means no layout was ever set on this builder.
            if (layoutId == -1) {
                throw(IllegalStateException("layoutId can not be empty."))
            }
            return EditTextItem(context, layoutId, property, viewInitializer, onTextChange)
        }
    }
}
