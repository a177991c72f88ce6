/*
 * Dialog button handler that dismisses the dialog, then starts the Unity player's save routine and
 * runs the activity's custom back press once saving reports back.
 */
package app.quaremex.androidbase1

import android.content.DialogInterface

internal class SaveChangesListener(private val activity: EditorActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Throws if mUnityPlayer is null.
        activity.mUnityPlayer!!.saveRoutine(activity) { activity.customBackPress() }
    }
}
