/*
 * Shows a color swatch. newInstance inflates the given layout, which defaults to the editor color
 * item, and bind paints the card background with the color parsed from the string model.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.cardview.widget.CardView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder

class ColorViewHolder constructor(
    itemView: View,
    listener: (View, Int) -> Unit
) : BaseViewHolder<String>(itemView, listener) {

    override fun bind(model: String, position: Int) {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000" gives
        // opaque red. It throws IllegalArgumentException for a string it cannot parse.
        itemView.findViewById<CardView>(R.id.color).setCardBackgroundColor(Color.parseColor(model))
    }

    companion object {
        fun newInstance(
            context: Context,
            parent: ViewGroup,
            @LayoutRes layout: Int = R.layout.editor_item_color,
            listener: (View, Int) -> Unit
        ): ColorViewHolder {
            val view = LayoutInflater.from(context).inflate(layout, parent, false)
            return ColorViewHolder(view, listener)
        }
    }
}
