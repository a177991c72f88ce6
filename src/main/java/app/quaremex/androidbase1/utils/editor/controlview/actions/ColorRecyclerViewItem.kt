package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.view.View
import android.view.ViewGroup

import app.quaremex.androidbase1.models.ColorViewHolder
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

import kotlin.jvm.internal.Ref

/**
 * subItems is a shared reference, so a click reads whatever list was last stored there, not the
 * list present at creation.
 */
internal class ColorRecyclerViewItem(private val callbacks: EditorCallbacks, private val subItems: Ref.ObjectRef<List<String>>) : (ViewGroup, Int) -> ColorViewHolder {

    override fun invoke(parent: ViewGroup, viewType: Int): ColorViewHolder {
        return ColorViewHolder.newInstance(callbacks.context, parent, clickListener = ColorItemClick())
    }

    private inner class ColorItemClick : (View, Int) -> Unit {
        override fun invoke(v: View, position: Int) {
            val item = subItems.element[position]
            // The color string is passed to the connector as is, without parsing.
            callbacks.connector().setProperty(DVProperty.Color, item)

        }
    }

}
