/*
 * Builds the adapter for editor control buttons. newInstance turns animation off and gives
 * BaseAdapter a factory that ignores the Int argument, so every row becomes an
 * EditorControlViewHolder sharing one click listener.
 */
package app.quaremex.androidbase1.utils.editor.controlview.base

import android.content.Context
import android.view.View
import android.view.ViewGroup

import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControl

class EditorControlsAdapter(context: Context, items: List<EditorControl>, isAnimationEnabled: Boolean, factory: (ViewGroup, Int) -> EditorControlViewHolder)
    : BaseAdapter<EditorControl, EditorControlViewHolder>(context, items, isAnimationEnabled, factory) {

    companion object {
        fun newInstance(context: Context, items: List<EditorControl>, clickListener: (View, Int) -> Unit): EditorControlsAdapter
            = EditorControlsAdapter(context, items, false) { viewGroup, _ -> EditorControlViewHolder.newInstance(viewGroup, clickListener) }
    }
}
