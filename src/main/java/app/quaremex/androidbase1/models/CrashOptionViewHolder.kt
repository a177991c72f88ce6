/*
 * Binds a CrashOption to the item_crash_btn row. The label comes from the name string resource,
 * and one resolved color is used for both the text and the card background. newInstance inflates
 * that layout for the adapter.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder

class CrashOptionViewHolder constructor(
    itemView: View,
    listener: (View, Int) -> Unit
) : BaseViewHolder<CrashOption>(itemView, listener) {

    override fun bind(model: CrashOption, position: Int) {
        itemView.findViewById<TextView>(R.id.tv_crash_option).setText(model.name)

        // getColor turns a resource id into an ARGB value. Passing a raw color here instead of an
        // id makes the lookup throw Resources.NotFoundException.
        val color = ContextCompat.getColor(itemView.context, model.color)
        itemView.findViewById<TextView>(R.id.tv_crash_option).setTextColor(color)
        itemView.findViewById<CardView>(R.id.cv_crash_option).setCardBackgroundColor(color)
    }

    companion object {
        fun newInstance(
            context: Context,
            parent: ViewGroup,
            listener: (View, Int) -> Unit
        ): CrashOptionViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_crash_btn, parent, false)
            return CrashOptionViewHolder(view, listener)
        }
    }
}
