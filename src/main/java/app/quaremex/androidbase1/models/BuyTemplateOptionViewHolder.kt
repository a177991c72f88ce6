/*
 * Binds a purchase option row from BuyTemplateDialog.BuyTemplateOptions. It sets a title, an
 * optional extra line, and a Lottie animation loaded either from a bundled raw resource or from a
 * URL. newInstance inflates the fixed option layout for the adapter.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.dialog.purchase.BuyTemplateDialog
import com.airbnb.lottie.LottieAnimationView

class BuyTemplateOptionViewHolder constructor(
    itemView: View,
    listener: (View, Int) -> Unit
) : BaseViewHolder<BuyTemplateDialog.BuyTemplateOptions>(itemView, listener) {

    override fun bind(model: BuyTemplateDialog.BuyTemplateOptions, position: Int) {
        itemView.findViewById<TextView>(R.id.tv_title).text = model.primaryText
        // The extra line is set to an empty string, not skipped, when isSecondaryTextFormatted is
        // false, so text from a previously bound option never stays on a reused row.
        itemView.findViewById<TextView>(R.id.tv_extra_text).text = if (model.isSecondaryTextFormatted) model.secondaryText else ""
        // A null or empty lottieRes falls back to lottieRaw, and any non-empty value is loaded as
        // a URL.
        if (model.lottieRes.isNullOrEmpty()) {
            itemView.findViewById<LottieAnimationView>(R.id.lottie_anim).setAnimation(model.lottieRaw)
        } else {
            itemView.findViewById<LottieAnimationView>(R.id.lottie_anim).setAnimationFromUrl(model.lottieRes)
        }
    }

    companion object {
        fun newInstance(
            context: Context,
            parent: ViewGroup,
            listener: (View, Int) -> Unit
        ): BuyTemplateOptionViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_item_buy_template_option, parent, false)
            return BuyTemplateOptionViewHolder(view, listener)
        }
    }
}
