/*
 * Shows a single image in a list row from a model of any type. Int models are treated as resource
 * ids and String models as Glide load sources.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder

import com.bumptech.glide.Glide

import timber.log.Timber

class SingleImageViewHolder<T : Any>(itemView: View, listener: (view: View, position: Int) -> Unit) : BaseViewHolder<T>(itemView, listener) {
    override fun bind(model: T, position: Int) {
        // Models that are neither Int nor String leave the ImageView as it is.
        if (model is Int) {
            itemView.findViewById<ImageView>(R.id.image).setImageResource(model)
        } else if (model is String) {
            try {
                Glide.with(itemView.findViewById<ImageView>(R.id.image))
                        .load(model)
                        .into(itemView.findViewById<ImageView>(R.id.image))
            } catch (err: Exception) {
                // Exceptions raised while starting the Glide load are logged as warnings instead
                // of rethrown, so bind still returns.
                Timber.w(err)
            }
        }
    }

    companion object {
        /**
         * Callers can supply their own row layout, which must contain a view with the image id.
         */
        fun <T : Any> newInstance(context: Context, parent: ViewGroup, layout: Int = R.layout.editor_item_single_image, listener: (view: View, position: Int) -> Unit): SingleImageViewHolder<T> {
            val inflater = LayoutInflater.from(context)

            val view = inflater.inflate(layout, parent, false)

            return SingleImageViewHolder(view, listener)
        }
    }
}
