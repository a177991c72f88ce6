/*
 * Dialog button handler that does nothing beyond dismissing its dialog.
 */
package app.quaremex.androidbase1

import android.content.DialogInterface

internal object EditAnywayListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
