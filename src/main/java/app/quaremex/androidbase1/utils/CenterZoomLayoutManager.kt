package app.quaremex.androidbase1.utils

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.min

/**
 * Scales each child by its distance from the center, along the scroll axis.
 */
class CenterZoomLayoutManager : LinearLayoutManager {
    /**
     * The amount by which child views are shrunk at their minimum size.
     */
    private var mShrinkAmount = 0.15f

    /**
     * The fraction of half the RecyclerView's size over which items shrink
     * as their center moves away from the center of the RecyclerView.
     */
    private var mShrinkDistance = 0.9f

    public constructor(context: Context) : super(context)

    public constructor(context: Context, orientation: Int, reverseLayout: Boolean, shrinkAmount: Float, shrinkDistance: Float) : super(context, orientation, reverseLayout) {
        mShrinkAmount = shrinkAmount
        mShrinkDistance = shrinkDistance
    }

    /**
     * Returns 0 in horizontal orientation, so no vertical scroll is consumed.
     */
    public override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        if (orientation == HORIZONTAL) {
            return 0
        }
        val scrolled: Int = super.scrollVerticallyBy(dy, recycler, state)
        // Calculate the distance that signals we should start scaling down
        val shrinkDistance: Float = mShrinkDistance * height / 2

        // The scale is defined as a line using the equation y=mx+b. We know that at the, when an item's
        // center is aligned with the center of the parent, we will show it at full size. Therefore,
        // b (the y-intercept) is 1. We also know that when an item is at the shrinkDistance, we will
        // show it at the (1 - shrinkAmount) size. We know two points are on this line:
        // (0, 1) and (shrinkDistance, 1 - shrinkAmount) - we plug these into the
        // equation y=mx+b to get our slope (m).

        // Formula for finding slope.
        val shrinkSlope: Float = (1f - mShrinkAmount - 1f) / (shrinkDistance - 0)
        // Example: height 1000 and defaults give shrinkDistance 450; a centered child scales to 1,
        // one 225 away to 0.925, and any at 450 or beyond to 0.85.
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)!!
            val childCenter: Float = (getDecoratedBottom(child) + getDecoratedTop(child)) / 2f
            val distanceFromCenter: Float = abs(height / 2f - childCenter)

            // Scale is limited to only min distance (future - current) and max distance (future - 0)
            val absDistance: Float = min(shrinkDistance, distanceFromCenter)
            val scale = shrinkSlope * (absDistance - 0) + 1
            child.scaleX = scale
            child.scaleY = scale
        }
        return scrolled
    }

    /**
     * Returns 0 in vertical orientation, so no horizontal scroll is consumed.
     */
    public override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        if (orientation == VERTICAL) {
            return 0
        }
        val scrolled: Int = super.scrollHorizontallyBy(dx, recycler, state)
        // Calculate the distance that signals we should start scaling down
        val shrinkDistance: Float = mShrinkDistance * width / 2

        // The scale is defined as a line using the equation y=mx+b. We know that at the, when an item's
        // center is aligned with the center of the parent, we will show it at full size. Therefore,
        // b (the y-intercept) is 1. We also know that when an item is at the shrinkDistance, we will
        // show it at the (1 - shrinkAmount) size. We know two points are on this line:
        // (0, 1) and (shrinkDistance, 1 - shrinkAmount) - we plug these into the
        // equation y=mx+b to get our slope (m).

        // Formula for finding slope.
        val shrinkSlope: Float = (1f - mShrinkAmount - 1f) / (shrinkDistance - 0)
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)!!
            val childCenter: Float = (getDecoratedRight(child) + getDecoratedLeft(child)) / 2f
            val distanceFromCenter: Float = abs(width / 2f - childCenter)

            // Scale is limited to only min distance (future - current) and max distance (future - 0)
            val absDistance: Float = min(shrinkDistance, distanceFromCenter)
            val scale: Float = shrinkSlope * (absDistance - 0) + 1
            // A zero width makes shrinkDistance 0 and the slope infinite, so scale becomes NaN;
            // such children keep their current scale.
            if (scale.isInfinite() || scale.isNaN()) {
                continue
            }
            child.scaleX = scale
            child.scaleY = scale
        }
        return scrolled
    }

    public override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        // A zero scroll along the orientation reapplies the scaling to the freshly laid-out
        // children without moving them.
        if (orientation == VERTICAL) scrollVerticallyBy(0, recycler, state) else scrollHorizontallyBy(0, recycler, state)
    }
}
