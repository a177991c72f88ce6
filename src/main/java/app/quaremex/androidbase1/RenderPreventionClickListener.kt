/*
 * Click handler for views whose onClick does nothing.
 */
package app.quaremex.androidbase1

import android.view.View

internal object RenderPreventionClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // nothing to do
    }
}
