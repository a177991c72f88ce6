/*
 * Abstract view holder that registers itself for clicks and long clicks on its item view and
 * forwards each event with the adapter position to the given lambdas. By default, clicks do
 * nothing and long clicks return false.
 */
package app.quaremex.androidbase1.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

//Defining our own generic view holder

abstract class BaseViewHolder<in T : Any>
constructor(itemView: View,
            val clickListener : (View, Int) -> Unit = { _,_ ->  },
            val longClickListener : (View, Int) -> Boolean = { _,_ ->  false})
    : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener  {

    init {
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
    }

    abstract fun bind(model: T, position:Int)

    override fun onClick(view: View) {
        // adapterPosition may be RecyclerView.NO_POSITION when the holder is not bound.
        clickListener.invoke(view, adapterPosition)
    }

    override fun onLongClick(view: View?): Boolean {

        return longClickListener.invoke(view!!, adapterPosition)
    }
}
