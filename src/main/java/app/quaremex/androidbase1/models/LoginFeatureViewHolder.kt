/*
 * Binds a LoginFeature into a row inflated from a layout chosen by the caller. The icon, title and
 * chip views are looked up once, when the holder is built. Each bind then sets the icon and text,
 * and either shows the chip with its text and tinted background or hides it.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible

class LoginFeatureViewHolder(
    itemView: View,
    listener: (View, Int) -> Unit
) : BaseViewHolder<LoginFeature>(itemView, listener) {

    companion object {
        fun newInstance(
            context: Context,
            layoutId: Int,
            parent: ViewGroup,
            listener: (View, Int) -> Unit
        ): LoginFeatureViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(layoutId, parent, false)
            return LoginFeatureViewHolder(view, listener)
        }
    }

    private val icon: ImageView
    private val title: TextView
    private val chip: TextView

    /**
     * Every layout passed to newInstance needs these three ids.
     */
    init {
        icon = itemView.findViewById(R.id.iv_login_feature)
        title = itemView.findViewById(R.id.tv_login_feature)
        chip = itemView.findViewById(R.id.tv_login_feature_banner)
    }

    override fun bind(
        model: LoginFeature,
        position: Int
    ) {
        icon.setImageResource(model.icon)
        title.text = model.text

        if (model.showChip) {
            chip.visible()
            chip.text = model.chipText
            // SRC_IN keeps the background's shape but replaces its colours with the chip colour,
            // which is R.color.white by default.
            chip.background.setColorFilter(
                ContextCompat.getColor(itemView.context, model.chipBackgroundColor),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            chip.gone()
        }
    }
}
