/*
 * Shows a list in an expanded editor item whose layout must contain a RecyclerView and a
 * ProgressBar, both looked up at construction, which throws if either is absent. Construction
 * shows the spinner, attaches the given adapter and feeds it from the LiveData through a forever
 * observer. The first non-null list hides the spinner. recycle() must be called to detach the
 * adapter and remove that observer, because observeForever is not bound to any lifecycle.
 */
package app.quaremex.androidbase1.utils.editor.expanded.items

import android.content.Context
import android.view.View
import android.widget.ProgressBar

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.superadapterconfig.GenericAdapter

import com.ravindrabarthwal.superadaptercore.item.SuperItem

class SuperListItem<T : SuperItem>(
    context: Context,
    private val superAdapter: GenericAdapter,
    private val itemLiveData: MutableLiveData<List<T>>,
    layoutId: Int,
    viewInitializer: ((View) -> Unit)?
) :
    ExpandedItem(context, layoutId, null, viewInitializer) {

    private val recyclerView: RecyclerView =
        view.findViewById(R.id.recyclerview) ?: throw IllegalStateException(
            "Unable to find recyclerview in the layout"
        )

    private val progressBar: ProgressBar =
        view.findViewById(R.id.progressBar) ?: throw IllegalStateException(
            "Unable to find progressBar in the layout"
        )

    /**
     * A null list is ignored and the spinner stays visible. An empty list still hides it.
     */
    private val itemObserver = object : Observer<List<T>> {
        override fun onChanged(t: List<T>?) {

            t?.let {

                progressBar.gone()

                superAdapter.submitList(it)
            }

        }
    }

    init {

        progressBar.visible()

        recyclerView.adapter = superAdapter

        superAdapter.applyPlugins(recyclerView)

        itemLiveData.observeForever(itemObserver)
    }

    override fun onObserverUpdate(value: String) {

    }

    override fun recycle() {
        superAdapter.recycle()
        recyclerView.adapter = null
        superAdapter.recyclerView = null
        itemLiveData.removeObserver(itemObserver)
    }

    /**
     * This skips the LiveData, so it does not hide the progress bar.
     */
    fun setData(items: List<T>) {
        superAdapter.submitList(items)
    }
}
