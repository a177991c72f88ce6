package app.quaremex.androidbase1.views

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

/**
 * This custom view scales down the fling velocity.
 * Decrease the fling scale down factors to make scrolling slower.
 */
class SlowFlingRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {


	private var flingScaleDownFactorX: Float = FLING_SCALE_DOWN_FACTOR_DEFAULT

	private var flingScaleDownFactorY: Float = FLING_SCALE_DOWN_FACTOR_DEFAULT



	override fun fling(velocityX: Int, velocityY: Int): Boolean {

		// With factor 0.5, velocity 3001 becomes 1500.5 and rounds to 1501.
		val modVelocityX = (velocityX * flingScaleDownFactorX).roundToInt()

		val modVelocityY = (velocityY * flingScaleDownFactorY).roundToInt()

		// A scaled velocity below the minimum fling velocity starts no fling and returns false.
		return super.fling(modVelocityX, modVelocityY)

	}



	companion object {
		const val FLING_SCALE_DOWN_FACTOR_DEFAULT = 0.5f
	}
}
