/*
 * Renders a benefit row and switches it between a compact look and an emphasized look. bind fills
 * in the icon, the text and a tinted text background from a BenefitItem, then resets the row to
 * the compact look. The companion's updateViewHolder lets outside code switch the row at an
 * adapter position, but only if that row is currently bound. Both looks go through updateNewUi,
 * which sets the card elevation, text visibility and icon scale together.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible

class BenefitViewHolder constructor(
    itemView: View,
    listener: (View, Int) -> Unit
) : BaseViewHolder<BenefitItem>(itemView, listener) {

    override fun bind(model: BenefitItem, position: Int) {
        itemView.findViewById<ImageView>(R.id.iv_subscription_feature_icon).setImageResource(model.icon)
        itemView.findViewById<TextView>(R.id.tv_subscription_feature).setText(model.text)

        // model.color is read as a color resource id, not as a packed ARGB value.
        val color = ContextCompat.getColor(itemView.context, model.color)
        // SRC_IN keeps the background's alpha and replaces its color with the tint, so the
        // drawable's shape is kept but shown in the item's color.
        itemView.findViewById<TextView>(R.id.tv_subscription_feature).background
            .setColorFilter(color, PorterDuff.Mode.SRC_IN)
        // The reset stops a recycled holder from keeping the emphasized state of the position it
        // showed before.
        updateUi(true)
    }

    private fun updateUi(shouldResetToOriginal: Boolean) {
        // In the compact look the icon is at 80 percent size, the card is flat and the text is
        // gone. In the emphasized look the icon is full size, the elevation is 4 and the text is
        // shown.
        if (shouldResetToOriginal) {
            updateNewUi(0.8f, 0f, false)
        } else {
            updateNewUi(1.0f, 4.0f, true)
        }
    }

    private fun updateNewUi(iconScale: Float, cardElevation: Float, isTextVisible: Boolean) {
        itemView.findViewById<CardView>(R.id.cv_subscription_feature).cardElevation = cardElevation
        itemView.findViewById<TextView>(R.id.tv_subscription_feature).let { tv ->
            if (isTextVisible) tv.visible() else tv.gone()
        }
        itemView.findViewById<ImageView>(R.id.iv_subscription_feature_icon).scaleX = iconScale
        itemView.findViewById<ImageView>(R.id.iv_subscription_feature_icon).scaleY = iconScale
    }

    companion object {
        fun newInstance(
            context: Context,
            parent: ViewGroup,
            @LayoutRes layout: Int,
            listener: (View, Int) -> Unit
        ): BenefitViewHolder {
            val view = LayoutInflater.from(context).inflate(layout, parent, false)
            return BenefitViewHolder(view, listener)
        }

        fun updateViewHolder(recyclerView: RecyclerView, position: Int, shouldResetToOriginal: Boolean) {
            // This returns null when the position has no bound holder, for example when the row is
            // scrolled off-screen, and the type check then skips it.
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            if (viewHolder is BenefitViewHolder) {
                viewHolder.updateUi(shouldResetToOriginal)
            }
        }
    }
}
