/*
 * Builds one seek bar item bound to DVProperty.Rotate over 0 to 360 degrees in 15-degree steps.
 * Incoming property values become seek bar steps, and each change updates the degree label and is
 * sent back through the connector. An optional button turns the current step by 270 degrees.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.editor.expanded.ExpandedItem
import app.quaremex.androidbase1.utils.editor.expanded.ItemFactory
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.visible

import com.google.android.material.floatingactionbutton.FloatingActionButton

internal object rotateAction : (EditorCallbacks) -> List<ExpandedItem> {
    override fun invoke(callbacks: EditorCallbacks): List<ExpandedItem> {
        val rotateMin = 0
        val rotateMax = 360
        val rotateJump = 15f
        // onObserve maps an incoming angle string to a step, so "90" gives (90 - 0) / 15 = 6, and
        // an empty string counts as rotateMin, which is step 0.
        val rotateItem = ItemFactory.seekBar(
                callbacks.context,
                DVProperty.Rotate,
                R.layout.expanded_item_seekbar_with_rotation,
                rotateMin,
                rotateMax,
                rotateJump,
                onObserve = { seekBar, value ->
                    seekBar.progress = (((if (value.isEmpty()) rotateMin.toDouble() else value.toDouble()) - rotateMin) / rotateJump).toInt()
                },
                viewInitializer = { view ->
                    val seekbarText = view.findViewById<TextView>(R.id.seekbar_text)
                    seekbarText?.let {
                        // Until the first change, the label shows the minimum, "0°".
                        it.text = "$rotateMin°"
                        it.visible()
                    }
                    val seekbar = view.findViewById<SeekBar>(R.id.seekbar)
                    val rotateFab = view.findViewById<FloatingActionButton>(R.id.seekbar_rotate)
                    rotateFab?.setOnClickListener {
                        // Step 4 is 60 degrees, and 60 + 270 = 330 gives step 22. Step 8 is 120
                        // degrees, and 390 % 360 = 30 gives step 2.
                        seekbar?.let { s ->
                            // Turns the current angle by 270 degrees, wrapping at 360
                            s.progress = (((((s.progress * rotateJump) + rotateMin) + 270) % 360) / rotateJump - rotateMin).toInt()
                        }
                    }
                },
                onSeekBarChangeListener = { seekBar, progress, _ ->
                    val parent = seekBar.parent as View
                    parent.findViewById<TextView>(R.id.seekbar_text)?.let {
                        // The value is shown with one decimal, so 45 reads "45.0°", and the same
                        // value goes to the Rotate property in its toString form.
                        it.text = String.format("%.1f°", progress)
                    }
                    callbacks.connector().setProperty(DVProperty.Rotate, progress.toString())
                }
        )

        return listOf(rotateItem)
    }
}
