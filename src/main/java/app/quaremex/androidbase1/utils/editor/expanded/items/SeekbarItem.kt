/*
 * Maps a SeekBar's integer progress onto a stepped numeric range, so that each position stands for
 * min plus a multiple of step. The constructor finds the SeekBar in the layout and sets its
 * maximum from the range and step. It then installs a change listener that converts progress and
 * forwards it to a caller callback. A second callback receives observer updates as strings
 * together with the SeekBar, leaving their meaning to the caller. Instances come from the nested
 * Builder, which defaults to 0 through 10 in steps of 1.
 */
package app.quaremex.androidbase1.utils.editor.expanded.items

import android.content.Context
import android.view.View
import android.widget.SeekBar
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem

class SeekbarItem private constructor(
    context: Context,
    layoutId: Int,
    property: DVProperty?,
    viewInitializer: ((view: View) -> Unit)?,
    private val min: Int,
    private val max: Int,
    private val step: Float,
    private var onSeekBarProgressChange: (seekBar: SeekBar, progress: Float, fromUser: Boolean) -> Unit,
    private val onObserve: (seekBar: SeekBar, value: String) -> Unit
) : ExpandedItem(context, layoutId, property, viewInitializer) {


    private lateinit var seekBar: SeekBar
    init {
        // The layout must contain a view with id seekbar; construction throws
        // IllegalStateException otherwise.
        seekBar = view.findViewById(R.id.seekbar) ?: throw(IllegalStateException("Unable to find seekbar in the layout"))
        // The number of positions is the range divided by step, truncated: min 0, max 10, step 0.5
        // gives 20, while step 3 gives 3, so the highest reachable value is 9.
        seekBar.max = ((max - min) / step).toInt()

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Maps the integer progress back to a value counted in steps from min
                val value = min+(progress*step)
                // With min 2 and step 0.5, progress 4 yields 4.0. The field is passed because the
                // listener's own seekBar parameter shadows it. onProgressChanged also fires for
                // programmatic progress changes, with fromUser false.
                onSeekBarProgressChange.invoke(this@SeekbarItem.seekBar, value, fromUser)
            }

            // Touch start and stop are not used; only progress changes are forwarded.
            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })
    }

    /**
     * Hands the observed string and the SeekBar to the onObserve callback, which decides how to
     * apply it.
     */
    override fun onObserverUpdate(value: String) {
        onObserve.invoke(seekBar, value)
    }

    /**
     * Left empty; nothing is released on recycle.
     */
    override fun recycle() {
    }

    class Builder(
        context: Context,
        property: DVProperty?
    ): ExpandedItemBuilder(context, property) {
        /**
         * With these defaults the SeekBar has 10 positions, each worth 1.
         */
        private var min = 0
        private var step = 1.0F
        private var max = 10
        /**
         * No-op callbacks make both listeners optional.
         */
        private var onSeekBarProgressChange: (seekBar: SeekBar, progress: Float, fromUser: Boolean) -> Unit = { _, _, _-> }
        private var onObserve: (seekBar: SeekBar, value: String) -> Unit = {_, _ ->}

        fun setOnSeekBarProgressChange(listener: (seekBar: SeekBar, progress: Float, fromUser: Boolean) -> Unit): Builder {
            onSeekBarProgressChange = listener
            return this
        }

        /**
         * A step of 0 is not rejected; the division in init would then give Infinity, which toInt
         * turns into Int.MAX_VALUE.
         */
        fun setStep(value: Float) : Builder {
            step = value
            return this
        }

        fun setMin(value: Int) : Builder {
            min = value
            return this
        }

        fun setMax(value: Int) : Builder {
            max = value
            return this
        }

        fun onPropertyInfoObserver(onObserve: (seekBar: SeekBar, value: String) -> Unit): Builder {
            this.onObserve = onObserve
            return this
        }

        /**
         * Only layoutId is checked, with -1 treated as unset; min, max and step are passed through
         * as set.
         */
        override fun build(): SeekbarItem {
            if (layoutId == -1) {
                throw(IllegalStateException("layoutId can not be empty."))
            }
            return SeekbarItem(
                context,
                layoutId,
                property,
                viewInitializer,
                min,
                max,
                step,
                onSeekBarProgressChange,
                onObserve
            )
        }
    }
}
