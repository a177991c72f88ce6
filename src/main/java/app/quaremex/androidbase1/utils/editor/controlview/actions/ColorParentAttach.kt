package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.EqualSpacingItemDecoration
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal class ColorParentAttach(private val callbacks: EditorCallbacks, private val adapterParent: ColorParentAdapter, private val decoration: EqualSpacingItemDecoration) : (View) -> Unit {

    override fun invoke(v: View) {
        // The lookup is nullable, so a layout without recyclerview_parent is left unchanged.
        val recyclerParent: RecyclerView? = v.findViewById(R.id.recyclerview_parent)
        recyclerParent?.let { rv ->
            with(rv) {
                // The layout manager uses the callbacks' context, not the view's context.
                layoutManager = LinearLayoutManager(callbacks.context, LinearLayoutManager.HORIZONTAL, false)
                adapter = adapterParent
                addItemDecoration(decoration)
            }
        }
    }

}
