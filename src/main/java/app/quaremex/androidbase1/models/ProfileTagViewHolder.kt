/*
 * Shows one Tag name and marks whether it is the selected tag. The selection is read through the
 * selectedTagPosition function each time update runs, so the holder follows a selection kept by
 * its owner. bind sets the text and then calls update. update can also be called on its own to
 * refresh the highlight without rebinding.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible

class ProfileTagViewHolder(
    itemView: View,
    clickListener: (View, Int) -> Unit,
    val selectedTagPosition: () -> Int
) : BaseViewHolder<Tag>(itemView, clickListener) {

    companion object {
        fun newInstance(
            context: Context,
            @LayoutRes layoutFile: Int,
            parent: ViewGroup,
            clickListener: (View, Int) -> Unit,
            selectedTagPosition: () -> Int
        ): ProfileTagViewHolder {
            val view = LayoutInflater.from(context).inflate(
                layoutFile,
                parent,
                false
            )

            return ProfileTagViewHolder(view, clickListener, selectedTagPosition)
        }
    }

    private var textView: TextView

    init {
        textView = itemView.findViewById(
            R.id.tag_name
        )
    }

    private val separator = itemView.findViewById<View>(
        R.id.tag_separator
    )

    override fun bind(model: Tag, position: Int) {
        textView.text = model.name
        update()
    }

    fun update() {
        // Compares against adapterPosition, not bind's position argument. For example, if
        // selectedTagPosition returns 2, only the holder at position 2 shows its separator and the
        // selected colour.
        if (selectedTagPosition.invoke() == adapterPosition) {
            separator.visible()
            updateView(
                R.attr.profileTagSelectedColor
            )
        } else {
            separator.gone()
            updateView(
                R.attr.profileTagUnSelectedColor
            )
        }
    }

    private fun updateView(
        res: Int
    ) {
        // Resolves the theme attribute with references followed and uses its data as the text
        // colour, so the attribute must resolve to a colour value.
        TypedValue().run {
            itemView.context.theme.resolveAttribute(
                res, this, true
            )
            textView.setTextColor(
                this.data
            )
        }
    }
}
