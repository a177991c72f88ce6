/*
 * Shows the seekbar_text label inside a given seek bar item view, doing nothing when the view has
 * no such TextView.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.view.View
import android.widget.TextView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.visible

typealias SeekBarTextVisible = (View) -> Unit

val heightOrWidthViewAction: SeekBarTextVisible = { seekbarItem ->
    seekbarItem.findViewById<TextView>(R.id.seekbar_text)?.visible()
}
