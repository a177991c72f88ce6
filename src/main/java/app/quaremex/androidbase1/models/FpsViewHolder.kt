/*
 * Renders one Fps option in an editor list. newInstance inflates editor_item_fps, and each bind
 * shows or hides the premium badge, sets the label and colours the card. The selected option is
 * fixed when the holder is built, so a later selection change shows only in holders built
 * afterwards or through a direct setSelected call.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.Fps
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible

class FpsViewHolder(
    itemView: View,
    val selectedFps: Fps?,
    listener: (View, Int) -> Unit
) : BaseViewHolder<Fps>(itemView, listener) {

    companion object {
        fun newInstance(
            context: Context,
            parent: ViewGroup,
            selectedFps: Fps?,
            listener: (View, Int) -> Unit
        ): FpsViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.editor_item_fps, parent, false)
            return FpsViewHolder(view, selectedFps, listener)
        }
    }

    override fun bind(model: Fps, position: Int) {
        itemView.findViewById<AppCompatImageView>(R.id.pro_badge).apply {
            if (model.isPremium) visible()
            else gone()
        }
        itemView.findViewById<TextView>(R.id.fps_name).text = model.label

        // Matching uses Fps equality. The else branch restores the default card colour, so a view
        // highlighted by an earlier bind or setSelected call does not stay highlighted.
        if (selectedFps == model) setSelected()
        else itemView.findViewById<CardView>(R.id.fps_card).setCardBackgroundColor(ContextCompat.getColor(itemView.context, R.color.editor_card_bg))
    }

    /**
     * Only ever applies the highlight; the plain colour returns only through bind.
     */
    fun setSelected() {
        itemView.findViewById<CardView>(R.id.fps_card).setCardBackgroundColor(
            ContextCompat.getColor(
                itemView.context,
                R.color.yellow_orange
            )
        )
    }

}
