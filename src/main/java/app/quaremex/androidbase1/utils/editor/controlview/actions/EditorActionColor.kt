/*
 * Builds the color panel as one expandable item holding two horizontal rows: a top row of base
 * colors from Constants.colorsList, whose first entry opens a color picker, and a lower row of
 * shades produced by generateColorList from the chosen base color, starting from colorsList[1].
 * Click lambdas share two mutable references, subItems and recyclerViewItem, through
 * Ref.ObjectRef. The adapter is created while recyclerViewItem is still null; it is filled before
 * the list is returned, and taps can only occur after that. Every choice ends in
 * setProperty(DVProperty.Color, ...).
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.models.ColorViewHolder
import app.quaremex.androidbase1.models.SingleImageViewHolder
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.Constants
import app.quaremex.androidbase1.utils.EqualSpacingItemDecoration
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.editor.expanded.ItemFactory
import app.quaremex.androidbase1.utils.editor.expanded.items.RecyclerViewItem
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.generateColorList
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import kotlin.jvm.internal.Ref

/**
 * Returns sublist for Page Property Color.
 */
val colorAction: (EditorCallbacks) -> List<RecyclerViewItem<String, *>> = {
    val colorsList = Constants.colorsList
    val subItems = Ref.ObjectRef<List<String>>()
    subItems.element = generateColorList(colorsList[1])

    val recyclerViewItem = Ref.ObjectRef<RecyclerViewItem<String, *>?>()
    recyclerViewItem.element = null


    val spacer =
        EqualSpacingItemDecoration(it.context.resources.getDimension(R.dimen.margin_8).toInt(), 0)

    val innerAdapter = ColorAdapterParent(it, colorsList, subItems, recyclerViewItem, it.context,
        Constants.colorsList, { viewGroup: ViewGroup, viewType: Int ->
            if (viewType == 0) {
                // First entry opens a color picker for a custom color.
                SingleImageViewHolder.newInstance(it.context, viewGroup) { _, _ ->
                    ColorPickerDialog.Builder(it.context, getAlertDialogTheme(it.context))
                        .setTitle(QuaremexConfiguration.getString(R.string.pick_a_color, it.context))
                        .setPreferenceName(QuaremexConfiguration.getString(R.string.colorpicker_preference, it.context))
                        .setPositiveButton(QuaremexConfiguration.getString(R.string.confirm, it.context),
                            ColorEnvelopeListener { envelope, _ ->
                                // hexCode is AARRGGBB; the alpha pair is dropped so "#RRGGBB" is sent.
                                it.connector().setProperty(DVProperty.Color, "#${envelope.hexCode.substring(2)}")
                            })
                        .setNegativeButton(QuaremexConfiguration.getString(R.string.cancel, it.context),
                            DialogInterface.OnClickListener { dialogInterface, _ ->
                                dialogInterface?.dismiss()
                            })
                        .attachAlphaSlideBar(false)
                        .attachBrightnessSlideBar(true)
                        .show()
                }
            } else {
                // Each view type other than 0 gets a swatch; tapping top-row position 3, for
                // example, sets Color to colorsList[3] and rebuilds the lower row from that color.
                ColorViewHolder.newInstance(it.context, viewGroup) { _, position ->
                    val color = colorsList[position]
                    it.connector().setProperty(DVProperty.Color, color)
                    // Reassigning subItems.element is needed because the lower row's click handler
                    // reads subItems.element[position] on every tap, so later taps index the new
                    // shades; setData then redraws the row with them.
                    subItems.element = generateColorList(color)
                    (recyclerViewItem.element
                        ?: throw UninitializedPropertyAccessException("lateinit property recyclerViewItem has not been initialized"))
                        .setData(subItems.element)
                }
            }
        })

    recyclerViewItem.element = ItemFactory.recyclerView(
        it.context,
        null,
        LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false),
        subItems.element,
        true,
        { viewGroup: ViewGroup, _: Int ->
            ColorViewHolder.newInstance(it.context, viewGroup) { _, position ->
                it.connector().setProperty(DVProperty.Color, subItems.element[position])
            }
        },
        spacer,
        R.layout.expanded_item_recyclerview_color,
        { view: View ->
            view.findViewById<RecyclerView>(R.id.recyclerview_parent)?.apply {
                // The view initializer wires the nested top row inside the
                // expanded_item_recyclerview_color layout, next to the lower row that ItemFactory
                // builds.
                layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false)
                adapter = innerAdapter
                // The same spacer instance also spaces the lower row, so both rows use margin_8
                // gaps.
                addItemDecoration(spacer)
            }
        }
    ) as RecyclerViewItem<String, *>
    listOf(recyclerViewItem.element
        ?: throw UninitializedPropertyAccessException("lateinit property recyclerViewItem has not been initialized"))
}

/**
 * Adapter for the top row: it delegates view creation to bindHolder, binds by indexing colorsList,
 * and reports colorsList.size as its item count.
 */
class ColorAdapterParent(callbacks: EditorCallbacks,
                         var data: List<String>,
                         subItems: Ref.ObjectRef<List<String>>,
                         var recyclerViewItem: Ref.ObjectRef<RecyclerViewItem<String, *>?>,
                         var context: Context,
                         colorsList: List<String>,
                         bindHolder: (viewGroup: ViewGroup, position: Int) -> BaseViewHolder<String>
                         ): RecyclerView.Adapter<BaseViewHolder<String>>() {

    private var colorsList = colorsList

    val bindHolder = bindHolder

    override fun getItemViewType(position: Int): Int {
        // Only position 0 gets type 0, which the factory turns into the picker holder; a ten-color
        // list yields one picker and nine swatches.
        return if (position == 0) 0 else 1
    }

    /**
     * The second argument is the view type from getItemViewType, not a position, and it is passed
     * to bindHolder under that meaning.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): BaseViewHolder<String> =
        bindHolder(viewGroup, position)
    override fun getItemCount(): Int {
        return colorsList.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder<String>, position: Int) {
        // Position 0 also binds colorsList[0], but to the picker holder rather than a swatch.
        holder.bind(colorsList[position], position)
    }

}
