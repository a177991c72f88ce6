/*
 * Dialog button handler that only dismisses the dialog it was clicked in.
 */
package app.quaremex.androidbase1

import android.content.DialogInterface

internal object CancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
