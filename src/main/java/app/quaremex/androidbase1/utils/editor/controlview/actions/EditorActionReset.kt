package app.quaremex.androidbase1.utils.editor.controlview.actions

import androidx.appcompat.app.AlertDialog

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks
import app.quaremex.androidbase1.utils.getAlertDialogTheme

internal object resetAction : (EditorCallbacks) -> Unit {
    override fun invoke(callbacks: EditorCallbacks) {
        val baseTemplate = callbacks.unityPlayer().project.baseTemplate
        // Asks for confirmation in the app's alert theme before the reset; Cancel only dismisses
        // the dialog. Reset starts the project again from its base template.
        AlertDialog.Builder(callbacks.context, getAlertDialogTheme(callbacks.context))
                .setTitle(R.string.reset_template)
                .setMessage(R.string.reset_template_message)
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.reset) { _, _ ->
                    callbacks.quaremexApp().user()?.let { callbacks.initProject(baseTemplate, it) }
                }
                .show()
    }
}
