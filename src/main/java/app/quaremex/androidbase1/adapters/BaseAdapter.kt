/*
 * Generic RecyclerView adapter that creates holders through the supplied factory and lets each
 * holder bind its own item. setData swaps in a whole new list, refreshes every row, and can replay
 * the layout animation and scroll toward the start. With animation on, each bind plays a rise or
 * fall animation, and detaching a view clears it.
 */
package app.quaremex.androidbase1.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.R

open class BaseAdapter<T: Any, VH : BaseViewHolder<T>>
constructor(val context: Context, var items: List<T> = mutableListOf<T>(),
            var isAnimationEnabled :Boolean = false,
            val factory : (ViewGroup, Int) -> VH)
    : RecyclerView.Adapter<VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        factory.invoke(parent, viewType)

    override fun getItemCount(): Int  = items.size

    // swap datasets
    fun setData(newItems: List<T>, rv: RecyclerView? = null, autoScrollToPos: Boolean = false) {
        items = newItems.toMutableList()
        notifyDataSetChanged()

        if(isAnimationEnabled && rv != null){
            rv.scheduleLayoutAnimation()

        }

        if(autoScrollToPos && items.size > 1){
            // With 4 items it scrolls to (4-1)/2 = 1, and with more than 5 items always to 2; 0 or
            // 1 item, or a null rv, means no scroll.
            if(items.size <= 5){
                rv?.smoothScrollToPosition((items.size-1)/2)
            }else rv?.smoothScrollToPosition(2)
        }
    }

    // bind data to the ViewHolder
    override fun onBindViewHolder(holder: VH, position: Int) {

        if(position > items.size)
            return

        holder.bind(items[position], position)

        if(isAnimationEnabled)setAnimation(holder.itemView, position)
    }


    /**
     * Binding a position above this one uses the rise-up animation, and an equal or lower one uses
     * the fall-down animation.
     */
    private var lastAnimatedPosition = -1
    private fun setAnimation(view:View, position:Int){
        val animation = AnimationUtils.loadAnimation(
            view.context,
            if(position>lastAnimatedPosition) R.anim.item_animation_rise_up
            else  R.anim.item_animation_fall_down
        )

        // halve the animation's duration
        animation.scaleCurrentDuration(0.5f)

        view.startAnimation(animation)

        lastAnimatedPosition = position
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)

        if(isAnimationEnabled)
            holder.itemView.clearAnimation()
    }

}
