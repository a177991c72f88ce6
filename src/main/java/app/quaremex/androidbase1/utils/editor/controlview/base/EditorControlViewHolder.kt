/*
 * Binds one EditorControl into a button row: the icon is set from model.icon, and the label
 * TextView gets the title and is shown only when shouldShowText is true, otherwise it is hidden
 * with gone(). newInstance inflates item_editor_control_button and passes the click listener on to
 * BaseViewHolder.
 */
package app.quaremex.androidbase1.utils.editor.controlview.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControl

class EditorControlViewHolder(itemView: View, clickListener: (View, Int) -> Unit) : BaseViewHolder<EditorControl>(itemView, clickListener) {

    override fun bind(model: EditorControl, position: Int) {
        itemView.findViewById<ImageView>(R.id.button_image).setImageResource(model.icon)

        if (model.shouldShowText) {
            itemView.findViewById<TextView>(R.id.button_text).text = model.title
            itemView.findViewById<TextView>(R.id.button_text).visible()
        } else {
            itemView.findViewById<TextView>(R.id.button_text).gone()
        }
    }

    companion object {
        fun newInstance(viewGroup: ViewGroup, clickListener: (View, Int) -> Unit): EditorControlViewHolder {
            val view = LayoutInflater
                .from(viewGroup.context)
                .inflate(R.layout.item_editor_control_button, viewGroup, false)
            return EditorControlViewHolder(view, clickListener)
        }
    }
}
