/*
 * Fills one subscription plan card from a SubscriptionItem: plan name, card background, an
 * optional ribbon banner, discount frame, trial card, and primary, slashed and secondary prices.
 * Each color comes from a model string passed to parseColor together with either the orange
 * default (for backgrounds) or white (for text). Each optional section is driven by its model
 * flag, and both branches set visibility. So calling bind again with a different model resets
 * every section rather than keeping an earlier state. newInstance is the way to build a holder
 * from a layout resource.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.parseColor
import app.quaremex.androidbase1.utils.visible

/**
 * The click listener is handed unchanged to BaseViewHolder.
 */
class SubscriptionItemViewHolder(itemView: View, listener: (View, Int) -> Unit) :
    BaseViewHolder<SubscriptionItem>(itemView, listener) {

    override fun bind(model: SubscriptionItem, position: Int) {
        itemView.findViewById<TextView>(R.id.tv_subscription_item_name).text = model.planName.value
        // defaultColor is the second argument for every background, ribbon and slashed-price
        // color, while whiteColor is used for every text color.
        val defaultColor = Color.parseColor("#CF6B08")
        val whiteColor = Color.parseColor("#ffffff")
        itemView.findViewById<TextView>(R.id.tv_subscription_item_name).setTextColor(
            parseColor(
                model.planName.color,
                whiteColor
            )
        )

        itemView.findViewById<CardView>(R.id.cv_subscription_item).setCardBackgroundColor(
            parseColor(
                model.backgroundColor,
                defaultColor
            )
        )

        if (model.banner.isVisible) {
            itemView.findViewById<TextView>(R.id.tv_subscription_banner).visible()
            itemView.findViewById<TextView>(R.id.tv_subscription_banner).text = model.banner.text.value
            itemView.findViewById<TextView>(R.id.tv_subscription_banner).setTextColor(
                parseColor(
                    model.banner.text.color,
                    whiteColor
                )
            )

            // mutate() gives this view its own drawable state, so tinting the ribbon does not
            // recolor other drawables loaded from the same resource.
            val shapeDrawable =
                ContextCompat.getDrawable(itemView.context, R.drawable.ic_subscription_ribbon)
                    ?.mutate()
            shapeDrawable?.setTint(parseColor(model.banner.backgroundColor, defaultColor))
            itemView.findViewById<TextView>(R.id.tv_subscription_banner).background = shapeDrawable
        } else {
            itemView.findViewById<TextView>(R.id.tv_subscription_banner).gone()
        }

        // The discount frame is tinted the same way as the banner, with its own mutated copy of
        // the offer drawable.
        if (model.discount.isVisible) {
            itemView.findViewById<FrameLayout>(R.id.fl_subscription_offer).visible()
            val shapeDrawable =
                ContextCompat.getDrawable(itemView.context, R.drawable.ic_offer_banner)?.mutate()
            shapeDrawable?.setTint(parseColor(model.discount.backgroundColor, defaultColor))
            itemView.findViewById<FrameLayout>(R.id.fl_subscription_offer).background = shapeDrawable
            itemView.findViewById<TextView>(R.id.tv_discount_text).text = model.discount.text.value
            itemView.findViewById<TextView>(R.id.tv_discount_text).setTextColor(
                parseColor(
                    model.discount.text.color,
                    whiteColor
                )
            )
        } else {
            itemView.findViewById<FrameLayout>(R.id.fl_subscription_offer).gone()
        }

        // The offer name is set even when the discount frame is hidden.
        itemView.findViewById<TextView>(R.id.tv_subscription_offer_name).text = model.discount.offerText
        // The trial card needs both the flag and a non-empty message; a visible trial with an
        // empty message is hidden.
        if (model.trial.isVisible && model.trial.text.message.isNotEmpty()) {
            itemView.findViewById<CardView>(R.id.cv_trial).visible()
            itemView.findViewById<TextView>(R.id.tv_trial_text).text = model.trial.text.message
            itemView.findViewById<TextView>(R.id.tv_trial_text).setTextColor(
                parseColor(
                    model.trial.text.color,
                    whiteColor
                )
            )

            itemView.findViewById<CardView>(R.id.cv_trial).setCardBackgroundColor(
                parseColor(
                    model.trial.backgroundColor,
                    defaultColor
                )
            )
        } else {
            itemView.findViewById<CardView>(R.id.cv_trial).gone()
        }

        // The primary price and its period go into two separate views, unlike the secondary price,
        // which joins them into one.
        itemView.findViewById<TextView>(R.id.tv_subscription_item_primary_price).text =
            model.pricing.primaryPrice.value
        itemView.findViewById<TextView>(R.id.tv_subscription_item_primary_price_period).text =
            model.pricing.primaryPrice.period
        if (model.pricing.slashedPrice.isVisible) {
            itemView.findViewById<TextView>(R.id.tv_subscription_item_slashed_price).text =
                model.pricing.slashedPrice.value
            // The slashed price takes the banner's background color, not a color of its own.
            itemView.findViewById<TextView>(R.id.tv_subscription_item_slashed_price).setTextColor(
                parseColor(model.banner.backgroundColor, defaultColor)
            )

            // Strike through the old price
            itemView.findViewById<TextView>(R.id.tv_subscription_item_slashed_price).paintFlags.let {
                // Assigning the flag replaces all existing paint flags with strike-through alone;
                // the value passed into let is not read.
                itemView.findViewById<TextView>(R.id.tv_subscription_item_slashed_price).paintFlags =
                    Paint.STRIKE_THRU_TEXT_FLAG
            }

            itemView.findViewById<TextView>(R.id.tv_subscription_item_slashed_price).visible()
        } else {
            itemView.findViewById<TextView>(R.id.tv_subscription_item_slashed_price).gone()
        }

        if (model.pricing.secondaryPrice.isVisible) {
            itemView.findViewById<TextView>(R.id.tv_subscription_item_secondary_price).visible()
            // Value and period are joined with one space, e.g. "4.99" and "/month" give "4.99
            // /month".
            itemView.findViewById<TextView>(R.id.tv_subscription_item_secondary_price).text =
                model.pricing.secondaryPrice.value + " " + model.pricing.secondaryPrice.period
        } else {
            itemView.findViewById<TextView>(R.id.tv_subscription_item_secondary_price).gone()
        }

    }

    companion object {

        /**
         * Inflates with attachToRoot false, so the parent only supplies layout params and the
         * holder's view is not added to it here.
         */
        fun newInstance(
            context: Context,
            parent: ViewGroup,
            layout: Int,
            listener: (View, Int) -> Unit
        ) = SubscriptionItemViewHolder(
            LayoutInflater.from(context).inflate(
                layout,
                parent, false
            ),
            listener
        )
    }
}
