/*
 * Makes smoothScrollToPosition use a LinearSmoothScroller whose speed per pixel is scaled by the
 * screen density, targeted at the requested position.
 */
package app.quaremex.androidbase1.utils

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager whose smoothScrollToPosition runs five times faster than the default
 * (5 ms per inch instead of 25).
 */
class SpeedyLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            // Milliseconds per pixel: at densityDpi 480 this is 5 / 480 ≈ 0.0104, so a 1000 px
            // scroll takes about 11 ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }
        // The target must be set before startSmoothScroll hands the scroller to the layout
        // manager.
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    companion object {
        private const val MILLISECONDS_PER_INCH = 5f
    }
}
