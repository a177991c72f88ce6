/*
 * Animates RecyclerView items as they are bound, choosing a slide for horizontal lists or a rise
 * or fall for vertical ones. apply reads the scroll direction from the adapter's layout manager.
 * animate compares each position with the previous one to tell scrolling forward from backward.
 */
package app.quaremex.androidbase1.utils.superadapterconfig

import android.view.View
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.R
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperPlugin

class AnimationPlugin(
    private val horizontalUpAnim: Int = R.anim.item_animation_slide_right,
    private val horizontalDownAnim: Int = R.anim.item_animation_slide_left,
    private val verticalUpAnim: Int = R.anim.item_animation_rise_up,
    private val verticalDownAnim: Int = R.anim.item_animation_fall_down
) : SuperPlugin {

    /**
     * Starts at -1 so the first item, position 0, gets the forward animation.
     */
    private var lastAnimatedPosition = -1

    private var isHorizontal: Boolean = false

    override fun apply(superAdapter: SuperAdapter<*, *>) {
        val rv = superAdapter.recyclerView
        val llm = rv?.layoutManager
        // Without an attached RecyclerView or layout manager the previous direction is kept, which
        // is false on first use.
        isHorizontal = if (rv != null && llm != null) {
            llm.canScrollHorizontally()
        } else {
            isHorizontal
        }
    }

    fun animate(itemView: View, position: Int) {
        val upAnim = if (isHorizontal) {
            horizontalUpAnim
        } else {
            verticalUpAnim
        }
        val downAnim = if (isHorizontal) {
            horizontalDownAnim
        } else {
            verticalDownAnim
        }

        val anim = AnimationUtils.loadAnimation(
            itemView.context,
            if (position > lastAnimatedPosition) upAnim else downAnim
        )
        // Halves the duration loaded from the resource.
        anim.scaleCurrentDuration(0.5f)
        itemView.startAnimation(anim)

        lastAnimatedPosition = position
    }
}
