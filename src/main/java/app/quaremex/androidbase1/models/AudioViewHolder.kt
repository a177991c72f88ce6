/*
 * Shows one audio entry as a list row. newInstance inflates the fixed audio item layout without
 * attaching it to the parent, and bind writes the entry's name into the row each time the row is
 * bound to a position.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.Audios

class AudioViewHolder constructor(
    itemView: View,
    listener: (View, Int) -> Unit
) : BaseViewHolder<Audios>(itemView, listener) {

    override fun bind(model: Audios, position: Int) {
        // The name is set on every bind, so a reused row never keeps the text of the entry it
        // showed before.
        itemView.findViewById<TextView>(R.id.audio_name).text = model.name
    }

    companion object {
        fun newInstance(
            context: Context,
            parent: ViewGroup,
            listener: (View, Int) -> Unit
        ): AudioViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.editor_item_audio, parent, false)
            return AudioViewHolder(view, listener)
        }
    }
}
