/*
 * Binds one progress-dialog entry to a list row: it shows the entry's message, plus either a
 * spinner or a completion icon depending on its state. The companion factory inflates the row
 * layout and wraps it in the holder.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.utils.dialog.ProgressDialog

class ProgressStateViewHolder(itemView: View) : BaseViewHolder<ProgressDialog.ProgressState>(itemView) {

    override fun bind(model: ProgressDialog.ProgressState, position: Int) {
        itemView.findViewById<TextView>(R.id.message).text = model.message

        // Exactly one of the two indicators is visible after binding, so a recycled row never
        // keeps the other state's indicator.
        when (model.state) {
            // Every state other than PROGRESS takes the else branch and shows the completion icon.
            ProgressDialog.State.PROGRESS -> {
                itemView.findViewById<ProgressBar>(R.id.progress_bar).visible()
                itemView.findViewById<ImageView>(R.id.complete_icon).gone()
            }
            else -> {
                itemView.findViewById<ImageView>(R.id.complete_icon).visible()
                itemView.findViewById<ProgressBar>(R.id.progress_bar).gone()
            }
        }
    }

    companion object {
        fun newInstance(context: Context, parent: ViewGroup): ProgressStateViewHolder {
            val inflater = LayoutInflater.from(context)

            // Passing false for attachToRoot keeps the parent's layout params without adding the
            // view, leaving attachment to the list.
            val view = inflater.inflate(R.layout.item_progress_state, parent, false)

            return ProgressStateViewHolder(view)
        }
    }
}
