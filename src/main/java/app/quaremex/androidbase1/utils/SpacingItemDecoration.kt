package app.quaremex.androidbase1.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gives every item the offsets left, top, right and bottom (px). The first headerCount and the
 * last footerCount items get none. With includeEdge, the items on the outer rows and columns get
 * the opposite side's offset added on the outside too, so the list's edges are as wide as the
 * gaps between items. Items are laid out in spanCount columns (rows when orientation is
 * RecyclerView.HORIZONTAL); reverseLayout swaps the first and the last row.
 */
class SpacingItemDecoration(
    private val spanCount: Int,
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int,
    private val headerCount: Int,
    private val footerCount: Int,
    private val includeEdge: Boolean,
    private val orientation: Int,
    private val reverseLayout: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = state.itemCount - headerCount - footerCount
        val index = position - headerCount
        if (position == RecyclerView.NO_POSITION || index < 0 || index >= count) {
            outRect.setEmpty()
            return
        }
        outRect.set(left, top, right, bottom)
        if (!includeEdge) return

        val span = spanCount.coerceAtLeast(1)
        val lines = (count + span - 1) / span
        val firstSpan = index % span == 0
        val lastSpan = index % span == span - 1
        var firstLine = index / span == 0
        var lastLine = index / span == lines - 1
        if (reverseLayout) {
            firstLine = lastLine.also { lastLine = firstLine }
        }

        if (orientation == RecyclerView.HORIZONTAL) {
            // lines are columns running left to right, spans are rows
            if (firstLine) outRect.left += right
            if (lastLine) outRect.right += left
            if (firstSpan) outRect.top += bottom
            if (lastSpan) outRect.bottom += top
        } else {
            if (firstLine) outRect.top += bottom
            if (lastLine) outRect.bottom += top
            if (firstSpan) outRect.left += right
            if (lastSpan) outRect.right += left
        }
    }
}
