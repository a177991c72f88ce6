package app.quaremex.androidbase1.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.isDestroyed

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import timber.log.Timber

/**
 * This custom view is used to load an image in a Layout XML.
 * The image data is passed to the view and then transferred to [Glide]
 *
 */

class GlideImageView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attributeSet, defStyleAttr) {

	init {
		val array: TypedArray = context.theme.obtainStyledAttributes(attributeSet, R.styleable.GlideImageView, 0, 0)
		try {

			// Index 0 is the first attribute of the GlideImageView styleable; -1 means the value
			// is literal text rather than a resource reference.
			val rid = array.getResourceId(0, -1)
			if (rid != -1) {
				val type = context.resources.getResourceTypeName(rid)

				when {
					// Resource types other than string and drawable load nothing.
					type.equals("string", true) -> {
						val str = array.getString(0)

						if (!str.isNullOrEmpty()) {
							Glide
								.with(context)
								.load(str)
								.apply(RequestOptions().centerInside())
								.into(this)
						}
					}
					type.equals("drawable", true) -> {
						Glide
							.with(context)
							.load(rid)
							.apply(RequestOptions().centerInside())
							.into(this)
					}
				}

			} else {
				// Literal text is passed to Glide unchanged, as a URL or path.
				val str = array.getText(0)
				if (!str.isNullOrEmpty()) {
					Glide
						.with(context)
						.load(str)
						.apply(RequestOptions().centerInside())
						.into(this)
				}
			}


		} catch (e: Exception) {
			Timber.w(e, "GlideImageView loading image failed.")
		} finally {
			// Recycled in finally so the TypedArray is released even if a load throws.
			array.recycle()
		}
	}

	override fun onDetachedFromWindow() {
		//Free up the Space.
		// Glide.with fails on a destroyed activity, so clearing is skipped then.
		if (!context.isDestroyed()) {
			Glide.with(context).clear(this)
		}
		super.onDetachedFromWindow()
	}
}
