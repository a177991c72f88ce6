/*
 * Shows one Tag as a card with its name, an icon loaded by Glide and a background colour taken
 * from the tag. A click on the row goes to whichever ClickListenerPlugin the adapter holds. The
 * progress bar is shown at the start of bind and hidden by the Glide request listener, and
 * detached clears the image load.
 */
package app.quaremex.androidbase1.viewholders

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.getGlideRequestListener
import app.quaremex.androidbase1.utils.isDestroyed
import app.quaremex.androidbase1.utils.visible

import com.bumptech.glide.Glide
import com.ravindrabarthwal.superadaptercore.base.ClickListenerPlugin
import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.base.SuperViewHolder

import timber.log.Timber

class TagSuperViewHolder(itemView: View, superAdapter: SuperAdapter<*, *>) : SuperViewHolder<Tag>(itemView, superAdapter) {
    private val textView = itemView.findViewById<TextView>(R.id.tagTextView)
    private var progressBar = itemView.findViewById<ProgressBar>(R.id.tagProgressBar)
    private val cardView = itemView.findViewById<CardView>(R.id.tagCV)
    private val rootView = itemView.findViewById<LinearLayout>(R.id.tagLL)
    private val image = itemView.findViewById<ImageView>(R.id.image)
    init {
        itemView.setOnClickListener {
            // Uses the first ClickListenerPlugin among the adapter plugins; if the adapter has
            // none, the click does nothing.
            val clickListenerPlugin = superAdapter.plugins.find { it is ClickListenerPlugin } as ClickListenerPlugin?
            clickListenerPlugin ?.onClick(it, adapterPosition, superAdapter.getItemAt(adapterPosition), superAdapter)
        }
    }

    override fun bind(model: Tag) {
        // The progress bar is hidden again only by the callback passed to getGlideRequestListener
        // below.
        progressBar.visible()
        textView.text = model.name
        Glide.with(rootView.context)
            .load(model.getIconUrl(itemView.context))
            .addListener(getGlideRequestListener { progressBar.gone() })
            .into(image)
        // A null or blank tag colour keeps the default grey.
        var color = "#404040"
        if (!model.color.isNullOrBlank())
            color = model.color!!

        // Starts with the same grey so that a colour that fails to parse still gives a valid card
        // colour, for example a short value like "#12".
        var finalColor = Color.parseColor("#404040")
        try {
            // parseColor throws IllegalArgumentException for text it cannot read; the catch logs
            // it and keeps the grey.
            finalColor = Color.parseColor(color)
        } catch (e: Exception) {
            Timber.w(e)
        }
        cardView.setCardBackgroundColor(finalColor)
    }

    override fun detached() {
        super.detached()
        // The image load is cleared only when isDestroyed reports that the context is still alive.
        if (!rootView.context.isDestroyed())
            Glide.with(rootView.context).clear(image)
    }

}
