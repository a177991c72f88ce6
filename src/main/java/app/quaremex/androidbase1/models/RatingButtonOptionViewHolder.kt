/*
 * Renders one rating-dialog button option as a card row. The option's text, background colour and
 * text colour are applied on bind, and the click listener is handed to the base holder.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.resolveColorAttr
import app.quaremex.androidbase1.utils.dialog.rating.RatingDialog

class RatingButtonOptionViewHolder(itemView: View, listener: (view: View, position: Int) -> Unit) : BaseViewHolder<RatingDialog.ButtonOption>(itemView, listener) {

    override fun bind(model: RatingDialog.ButtonOption, position: Int) {
        itemView.findViewById<TextView>(R.id.btn_text).setText(model.text)
        // Both colours are resolved through the item view's own context theme, so the same option
        // can produce different colours under different themes.
        itemView.findViewById<CardView>(R.id.btn).setCardBackgroundColor(resolveColorAttr(model.bgColor, itemView.context.theme))
        itemView.findViewById<TextView>(R.id.btn_text).setTextColor(resolveColorAttr(model.textColor, itemView.context.theme))
    }

    companion object {
        fun newInstance(context: Context, parent: ViewGroup, listener: (view: View, position: Int) -> Unit): RatingButtonOptionViewHolder {
            val inflater = LayoutInflater.from(context)

            // The row is inflated against the parent without attaching it, and the listener is
            // passed unchanged to the holder.
            val view = inflater.inflate(R.layout.item_dialog_btn, parent, false)

            return RatingButtonOptionViewHolder(view, listener)
        }
    }
}
