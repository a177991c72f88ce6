/*
 * RecyclerView adapter that shows tags in one of two layouts. The default category layout is bound
 * by the nested DefaultTagViewHolder, and any other layout is handled by ProfileTagViewHolder.
 * setData compares the incoming list with the current one index by index and sends fine-grained
 * change notifications. selectedTagPosition remembers the previous selection, so after it is set,
 * updateProfileTag can refresh both the newly selected row and the old one.
 */
package app.quaremex.androidbase1.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.models.ProfileTagViewHolder
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.utils.getGlideRequestListener
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible
import com.bumptech.glide.Glide
import timber.log.Timber


/**
 * layoutFile decides which holder type is created and bound, and onTagClick receives the clicked
 * tag together with its adapter position.
 */
class TagsAdapter(
    private val context: Context,
    var items: MutableList<Tag> = mutableListOf(),
    private val layoutFile: Int = R.layout.category_list_item,
    private val onTagClick: (tag: Tag, position: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Fallback icon location: the tag name plus ".png" is appended when a tag has no icon URL.
         */
        const val TAG_ICON_BASE_URL = "https://tag-icons.example/"
    }

    // the previous value is kept so its view can be refreshed too
    var selectedTagPosition = -1
        set(value) {
            // Assigning the same value again still overwrites the previous one; setting 3 and then
            // 5 leaves lastSelectedTagPosition at 3.
            lastSelectedTagPosition = field
            field = value
        }

    private var lastSelectedTagPosition = -1

    /**
     * An empty adapter takes the whole list with one full refresh. Otherwise a slot is replaced
     * only when its id or updatedAt differs, longer input is appended, and any extra old entries
     * are trimmed from the end.
     */
    fun setData(list: List<Tag>) {
        if (items.isEmpty()) {
            items = list.toMutableList()
            this.notifyDataSetChanged()
        } else {
            list.forEachIndexed { index, tag ->
                if (index < itemCount) {
                    val item = items[index]
                    if (item.id != tag.id || item.updatedAt != tag.updatedAt) {
                        items[index] = tag
                        this.notifyItemChanged(index)
                    }
                } else {
                    items.add(index, tag)
                    this.notifyItemInserted(index)
                }
            }
            if (list.size < items.size) {
                // drop the trailing entries that are no longer in the list
                for (i in list.size..(items.size - 1)) {
                    // The removal always uses index list.size because later entries shift down
                    // after each removal. With 5 items and a list of 3, the loop runs twice and
                    // removes index 3 both times.
                    items.removeAt(list.size)
                    this.notifyItemRemoved(list.size)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The selection lambda reads selectedTagPosition at call time, so the holder sees the
        // latest selection rather than the value at creation.
        return if (layoutFile != R.layout.category_list_item) {
            ProfileTagViewHolder.newInstance(
                context, layoutFile, parent,
                { view: View, position: Int ->
                    onTagClick(items[position], position)
                },
                { selectedTagPosition })
        } else {
            val view: View = LayoutInflater.from(context).inflate(layoutFile, parent, false)
            DefaultTagViewHolder(view)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // This cast relies on the same layoutFile test used in onCreateViewHolder.
        if (isDefaultVH()) {
            (holder as DefaultTagViewHolder)
                .bind(item, onTagClick)
        } else {
            (holder as ProfileTagViewHolder)
                .bind(item, position)
        }
    }

    fun updateView(viewHolder: ProfileTagViewHolder, original: Boolean = false) {
        viewHolder.update()
    }

    private fun isDefaultVH(): Boolean = layoutFile == R.layout.category_list_item

    // method for updating a selected tag profile item
    fun updateProfileTag(position: Int, recyclerView: RecyclerView) {
        (recyclerView.findViewHolderForAdapterPosition(position) as ProfileTagViewHolder?)?.update()
            // The earlier selection is redrawn as well; a row that is not on screen yields null
            // and is skipped.
            if (lastSelectedTagPosition != -1) (recyclerView.findViewHolderForAdapterPosition(
                lastSelectedTagPosition
            ) as ProfileTagViewHolder?)?.update()


    }

    class DefaultTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView = itemView.findViewById(R.id.text_view)!!
        var progressBar = itemView.findViewById<android.widget.ProgressBar>(R.id.progress_bar)
        var cardView: CardView = itemView.findViewById(R.id.card_view)!!
        var rootView = itemView.findViewById<android.widget.LinearLayout>(R.id.tag_parent_itemview)
        var image = itemView.findViewById<android.widget.ImageView>(R.id.image)

        fun bind(
            tag: Tag,
            onTagClick: (tag: Tag, position: Int) -> Unit
        ) {
            progressBar.visible()

            val tagName = tag.name
            textView.text = tagName

            // iconUrl is written back onto the Tag itself, so later binds of the same object reuse
            // the built URL.
            if (tag.iconUrl.isNullOrBlank()) {
                tag.iconUrl = "$TAG_ICON_BASE_URL${tagName}.png"
            }
            Glide.with(rootView.context)
                .load(tag.iconUrl)
                .addListener(
                    getGlideRequestListener {
                        progressBar.gone()
                    }
                )
                .into(image)

            // check if tag color is set and parse into color code
            var color = Color.parseColor("#404040")
            // A null or blank color falls back to the grey default, and an unparsable string is
            // logged while the grey default is kept.
            val tagColor = if (tag.color.isNullOrBlank().not()) tag.color else "#404040"
            try {
                color = Color.parseColor(tagColor)
            } catch (e: Exception) {
                Timber.w(e)
            }
            cardView.setCardBackgroundColor(color)

            itemView.setOnClickListener {
                // adapterPosition is read when the click happens, not at bind time.
                onTagClick(tag, adapterPosition)
            }
        }
    }


}
