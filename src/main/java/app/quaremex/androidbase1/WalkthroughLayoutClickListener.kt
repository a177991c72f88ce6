/*
 * Click handler whose onClick does nothing when a view is clicked.
 */
package app.quaremex.androidbase1

import android.view.View

internal object WalkthroughLayoutClickListener : View.OnClickListener {
    override fun onClick(v: View) {
    }
}
