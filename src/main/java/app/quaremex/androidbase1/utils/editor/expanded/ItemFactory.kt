/*
 * Gathers one-call helpers that assemble each kind of expanded item: a seek bar, a recycler list,
 * a text field and a gallery sheet. Each helper feeds its arguments into the matching builder,
 * then sets the layout id and the optional view initializer, and builds. The layout id defaults to
 * that item's own layout. Callers reach the helpers through the companion, as in
 * ItemFactory.editText(context, property).
 */
package app.quaremex.androidbase1.utils.editor.expanded

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseViewHolder
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicView
import app.quaremex.androidbase1.utils.editor.expanded.items.EditTextItem
import app.quaremex.androidbase1.utils.editor.expanded.items.GallerySheetItem
import app.quaremex.androidbase1.utils.editor.expanded.items.RecyclerViewItem
import app.quaremex.androidbase1.utils.editor.expanded.items.SeekbarItem

class ItemFactory {

    companion object {

        /**
         * min, max and step default to 5, 15 and 0.1 and go to the SeekbarItem builder unchanged.
         * onObserve is registered as the property info observer and receives the seek bar with a
         * unit string. onSeekBarChangeListener receives progress as a Float together with whether
         * the user made the change.
         */
        fun seekBar(
                context: Context,
                property: DVProperty?,
                layoutId: Int = R.layout.expanded_item_seekbar_with_text,
                min: Int = 5,
                max: Int = 15,
                step: Float = 0.1f,
                onObserve: (seekBar: SeekBar, unit: String) -> (Unit),
                viewInitializer: ((View) -> Unit)? = null,
                onSeekBarChangeListener: (SeekBar, progress: Float, fromUser: Boolean) -> Unit): ExpandedItem {

            // withLayoutId and initializeView return the base ExpandedItemBuilder, so every
            // Builder-specific setter has to come before them in the chain. After them, only
            // build() is reachable.
            return SeekbarItem.Builder(context, property)
                    .setMin(min)
                    .setMax(max)
                    .setStep(step)
                    .setOnSeekBarProgressChange(onSeekBarChangeListener)
                    .onPropertyInfoObserver(onObserve)
                    .withLayoutId(layoutId)
                    .initializeView(viewInitializer)
                    .build()
        }


        /**
         * T is the list's item type and VH a BaseViewHolder<T>. factory receives the parent
         * ViewGroup and a view type and must return a holder. decoration may stay null and is
         * passed through as given.
         */
        fun <T : Any, VH : BaseViewHolder<T>> recyclerView(
                context: Context, property: DVProperty?, layoutManager: RecyclerView.LayoutManager, items: List<T>,
                isAnimationEnabled: Boolean, factory: (view: ViewGroup, type: Int) -> VH,
                decoration: RecyclerView.ItemDecoration? = null,
                layoutId: Int = R.layout.expanded_item_recyclerview, viewInitializer: ((View) -> Unit)? = null): ExpandedItem {

            return RecyclerViewItem.Builder<T, VH>(context, property).withLayoutManager(layoutManager)
                    .addItems(items)
                    .enableAnimation(isAnimationEnabled)
                    .decorateItemsUsing(decoration)
                    .withViewHolderFactory(factory)
                    .withLayoutId(layoutId)
                    .initializeView(viewInitializer)
                    .build()
        }

        /**
         * onTextChangeListener may be null and is handed to the builder as the text change
         * callback, which takes the text as a CharSequence.
         */
        fun editText(context: Context, property: DVProperty?, onTextChangeListener: ((value: CharSequence) -> Unit)? = null,
                     layoutId: Int = R.layout.expanded_item_edit_text, viewInitializer: ((View) -> Unit)? = null): ExpandedItem {

            return EditTextItem.Builder(context, property).setOnTextChange(onTextChangeListener)
                    .withLayoutId(layoutId)
                    .initializeView(viewInitializer)
                    .build()

        }

        /**
         * Besides the context, this helper needs the activity, the app instance and the
         * DynamicView. onSuccess takes no arguments, while onError receives a String.
         * isMultiSelection is false unless given and goes straight to multiSelectionOn.
         */
        fun gallerySheet(context: Context, property: DVProperty?, activity: FragmentActivity, quaremexApp: QuaremexApp, dynamicView: DynamicView,
                         onSuccess: () -> Unit, onError: (String) -> Unit, isMultiSelection: Boolean = false,
                         layoutId: Int = R.layout.expanded_item_gallery_sheet, viewInitializer: ((View) -> Unit)? = null): ExpandedItem {

            return GallerySheetItem.Builder(context, property)
                    .withActivity(activity)
                    .withQuaremexApp(quaremexApp)
                    .withDynamicView(dynamicView)
                    .multiSelectionOn(isMultiSelection)
                    .listenError(onError)
                    .listenSuccess(onSuccess)
                    .withLayoutId(layoutId)
                    .initializeView(viewInitializer)
                    .build()
        }
    }
}
