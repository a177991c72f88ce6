/*
 * Shows a preview image for a font entry. newInstance inflates the editor font item, and bind
 * hands the entry's drawable to Glide, which loads it asynchronously into the row's image view.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.Fonts
import com.bumptech.glide.Glide

class FontViewHolder constructor(
    itemView: View,
    listener: (View, Int) -> Unit
) : BaseViewHolder<Fonts>(itemView, listener) {

    override fun bind(model: Fonts, position: Int) {
        // Glide.with(context) ties the request to that context's lifecycle. A new into() call on
        // the same ImageView cancels the request left over from the row's previous binding.
        Glide.with(itemView.context).load(model.drawable).into(itemView.findViewById<ImageView>(R.id.font_image))
    }

    companion object {
        fun newInstance(
            context: Context,
            parent: ViewGroup,
            listener: (View, Int) -> Unit
        ): FontViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.editor_item_font, parent, false)
            return FontViewHolder(view, listener)
        }
    }
}
