/*
 * Starts template videos once a list stops scrolling, but only while isVisible() returns true.
 * Stops that come within minTimeToWaitBeforeNextVideo of the last accepted stop are ignored. For
 * each accepted stop, the handler drops any pending plays, finds the first completely visible
 * position of each column or span, and posts a play for each TemplateSuperViewHolder it finds
 * there. Each play runs after 100 ms, on the UI thread, and only if the list is still visible at
 * that point.
 */
package app.quaremex.androidbase1.viewholders

import android.os.Handler

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.ravindrabarthwal.superadaptercore.base.SuperAdapter
import com.ravindrabarthwal.superadaptercore.plugins.ScrollListenerPlugin

import org.jetbrains.anko.runOnUiThread

class TemplateScrollListenerPlugin(private val maxVideoConnection: Int = 2, private val minTimeToWaitBeforeNextVideo: Long = 2 * 1000, val isVisible: () -> Boolean) : ScrollListenerPlugin() {
    /**
     * The value starts at 0, so the first idle always passes. With a limit of 2000 ms, an idle at
     * 10,000 is accepted, one at 11,500 is ignored (a gap of 1,500), and one at 12,100 is
     * accepted.
     */
    private var lastTemplatesScrolledTime: Long = 0
    /**
     * The no-argument Handler posts to the looper of the thread that built the plugin.
     */
    private val handler = Handler()

    override fun onScrollStateChange(recyclerView: RecyclerView, newState: Int, superAdapter: SuperAdapter<*, *>) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && isVisible()) {
            val lm = superAdapter.layoutManager
            val currentTime = System.currentTimeMillis()
            // Ignore scroll stops that come too soon after the previous one
            if (currentTime - lastTemplatesScrolledTime < minTimeToWaitBeforeNextVideo)
                return
            else
                lastTemplatesScrolledTime = currentTime
            // Cancels the plays posted by the previous accepted stop, so only the current visible
            // items start.
            handler.removeCallbacksAndMessages(null)
            var firstVisibleItems: IntArray? = null
            // GridLayoutManager extends LinearLayoutManager, so it takes the first branch. Only
            // StaggeredGridLayoutManager reaches the second branch, which gives one position per
            // span. Any other layout manager leaves the array null, so nothing plays.
            when (lm) {
                is LinearLayoutManager -> {
                    firstVisibleItems = intArrayOf(lm.findFirstCompletelyVisibleItemPosition())
                }

                is StaggeredGridLayoutManager, is GridLayoutManager -> {
                    val staggeredGridLayoutManager = lm as StaggeredGridLayoutManager
                    firstVisibleItems = IntArray(staggeredGridLayoutManager.spanCount)
                    firstVisibleItems = staggeredGridLayoutManager.findFirstCompletelyVisibleItemPositions(firstVisibleItems)
                }
            }
            if (firstVisibleItems != null) {
                firstVisibleItems.forEach {
                    // NO_POSITION means that span has no completely visible item.
                    if (it != RecyclerView.NO_POSITION) {
                        // Returns null when no holder is laid out at that position.
                        val viewHolderForLayoutPosition = recyclerView.findViewHolderForLayoutPosition(it)
                        if (viewHolderForLayoutPosition != null && viewHolderForLayoutPosition is TemplateSuperViewHolder) {
                            handler.postDelayed ({
                                // Visibility is checked again because the screen may have been
                                // hidden during the 100 ms delay.
                                if (isVisible())
                                    recyclerView.context.runOnUiThread {
                                        run {
                                            viewHolderForLayoutPosition.play()
                                        }
                                    }
                            }, (100))
                        }
                    }
                }
            }
        }
    }
}
