/*
 * Lets the caller supply both the layout and the binding, so one class serves any item type.
 * newInstance inflates the given layout without attaching it, and bind passes the model and root
 * view to bindLogic.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import app.quaremex.androidbase1.adapters.BaseViewHolder

class GenericViewHolder<T : Any>(
    itemView: View,
    val bindLogic: (T, View) -> Unit,
    clickListener: (View, Int) -> Unit,
    longClickListener: (View, Int) -> Boolean
) : BaseViewHolder<T>(itemView, clickListener, longClickListener) {

    companion object {
        /**
         * Long clicks default to a listener that returns false, which leaves the event unconsumed.
         */
        fun <T : Any> newInstance(
            context: Context,
            parent: ViewGroup,
            @LayoutRes layout: Int,
            bindLogic: (T, View) -> Unit,
            clickListener: (View, Int) -> Unit,
            longClickListener: (View, Int) -> Boolean = { _, _ -> false }
        ): GenericViewHolder<T> {
            val view = LayoutInflater.from(context)
                .inflate(layout, parent, false)

            return GenericViewHolder(view, bindLogic, clickListener, longClickListener)
        }
    }

    override fun bind(model: T, position: Int) {
        bindLogic.invoke(model, itemView)
    }
}
