/*
 * Handles an editor control on the UI thread: it runs the control's optional action with the
 * activity, then, if the control supplies a view builder, builds that view and displays it in the
 * bottom sheet.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.utils.editor.bottomsheet.BottomSheetView
import app.quaremex.androidbase1.utils.editor.controlview.models.EditorControl

internal class OnOpenDialogListener(private val activity: EditorActivity) : (EditorControl) -> Unit {
    override operator fun invoke(control: EditorControl) {
        activity.runOnUiThread {
            val onClick = control.onClick
            // A null action is skipped, and any action runs before the sheet is shown.
            onClick.onAction?.invoke(activity)
            if (onClick.onView != null) {
                // Throws if the layout has no bottom sheet view.
                val sheet = activity.findViewById<BottomSheetView>(R.id.bottom_sheet_view)!!
                sheet.display(onClick.onView!!.invoke(activity))
            }
        }
    }
}
