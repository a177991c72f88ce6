/*
 * Computes RecyclerView item offsets. getItemOffsets finds the view's adapter position and passes
 * it, with the item count, to setSpacingForDirection. That method picks the mode, calling
 * resolveDisplayMode only when displayMode is -1, and fills outRect. Trailing sides get spacing
 * only at the end, so neighbouring items share one gap.
 */
package app.quaremex.androidbase1.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts the same spacing (px) around and between all items: every gap, inner or at the edges, is
 * `spacing` wide. displayMode is HORIZONTAL, VERTICAL or GRID; the default takes it from the
 * layout manager (GRID for a GridLayoutManager, else the LinearLayoutManager's orientation).
 */
class EqualSpacingItemDecoration(
    private val spacing: Int,
    private val displayMode: Int = -1
) : RecyclerView.ItemDecoration() {

    companion object {
        private const val HORIZONTAL = 0
        private const val VERTICAL = 1
        private const val GRID = 2
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildViewHolder(view).adapterPosition
        // A view that is being removed or is not yet bound has no position, so its outRect is left
        // as it was passed in.
        if (position == RecyclerView.NO_POSITION) return
        setSpacingForDirection(outRect, parent.layoutManager, position, state.itemCount)
    }

    private fun setSpacingForDirection(outRect: Rect, layoutManager: RecyclerView.LayoutManager?, position: Int, itemCount: Int) {
        val mode = if (displayMode == -1) resolveDisplayMode(layoutManager) else displayMode

        when (mode) {
            HORIZONTAL -> {
                outRect.left = spacing
                // Example with spacing 8 and 3 items: every item gets left 8 and only item 2 adds
                // right 8, so every gap is 8.
                outRect.right = if (position == itemCount - 1) spacing else 0
                outRect.top = spacing
                outRect.bottom = spacing
            }
            VERTICAL -> {
                outRect.left = spacing
                outRect.right = spacing
                outRect.top = spacing
                outRect.bottom = if (position == itemCount - 1) spacing else 0
            }
            // When the mode is GRID but the layout manager is of another type, or the mode is
            // outside 0 to 2, no offsets are set.
            GRID -> if (layoutManager is GridLayoutManager) {
                val cols = layoutManager.spanCount
                // This rounds up. With 7 items in 3 columns there are 3 rows, so position 6 (row
                // 2) gets a bottom offset and position 5 (column 2) gets a right offset.
                val rows = (itemCount + cols - 1) / cols
                outRect.left = spacing
                outRect.right = if (position % cols == cols - 1) spacing else 0
                outRect.top = spacing
                outRect.bottom = if (position / cols == rows - 1) spacing else 0
            }
        }
    }

    private fun resolveDisplayMode(layoutManager: RecyclerView.LayoutManager?): Int {
        if (layoutManager is GridLayoutManager) return GRID
        return if (layoutManager is LinearLayoutManager && layoutManager.orientation == LinearLayoutManager.HORIZONTAL) HORIZONTAL else VERTICAL
    }
}
