/*
 * Asks for a web handle, an email and a message in a non-cancelable dialog, with the email
 * prefilled from the current user when available. Submit clears old errors, checks the fields in
 * order and stops at the first failure, marking only that field. If all checks pass, it hands the
 * three values to getCustomizeTemplates, runs onSubmit and dismisses.
 */
package app.quaremex.androidbase1.utils.dialog.influencer

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import app.quaremex.androidbase1.utils.isValidEmail
import app.quaremex.androidbase1.utils.setTransparentBg
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * [BusinessTemplatesDialog] shows the dialog for requesting customized business templates
 */
class BusinessTemplatesDialog(
    context: Context,
    private val quaremexApp: QuaremexApp,
    private val onSubmit: () -> Unit
) {
    private val view = LayoutInflater.from(context).inflate(R.layout.layout_business_template_dialog, null)

    private val dialog: AlertDialog =
        AlertDialog.Builder(context, getAlertDialogTheme(context)).setView(view)
            .setCancelable(false).create()

    init {
        dialog.setTransparentBg()

        // The user is read only once, at construction, so a user loaded later does not fill the
        // field.
        quaremexApp.userLiveData.value?.let {
            view.findViewById<TextInputEditText>(R.id.et_email).setText(it.email)
        }

        view.findViewById<ImageView>(R.id.btn_cross).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btn_negative).setOnClickListener {
            dialog.dismiss()
        }
        // Layout buttons rather than AlertDialog buttons, so the dialog stays open after a failed
        // check until the listener dismisses it.
        view.findViewById<Button>(R.id.btn_positive).setOnClickListener {
            onDialogSubmit(dialog)
        }
    }

    private fun onDialogSubmit(dialog: DialogInterface?) {
        // All three errors are reset together because each attempt marks at most one field, and a
        // stale mark on another field would otherwise remain.
        view.findViewById<TextInputLayout>(R.id.text_layout_email).error = null
        view.findViewById<TextInputLayout>(R.id.text_layout_webhandle).error = null
        view.findViewById<TextInputLayout>(R.id.text_layout_body).error = null

        val webHandle = view.findViewById<TextInputEditText>(R.id.et_webhandle).text?.trim().toString()
        val email = view.findViewById<TextInputEditText>(R.id.et_email).text?.trim().toString()
        val body = view.findViewById<TextInputEditText>(R.id.et_body).text?.trim().toString()

        // Checks run as web handle, email, body. With an empty handle and a malformed email, only
        // the handle shows an error until it is filled in.
        if(webHandle.isBlank()) {
            view.findViewById<TextInputLayout>(R.id.text_layout_webhandle).error =
                "Please enter your instagram or website link!"
            return
        }
        if (email.isBlank()) {
            view.findViewById<TextInputLayout>(R.id.text_layout_email).error =
                "Email can not be empty!"
            return
        }
        if (!email.isValidEmail()) {
            view.findViewById<TextInputLayout>(R.id.text_layout_email).error =
                "Email must be a valid email address."
            return
        }
        if (body.isBlank()) {
            view.findViewById<TextInputLayout>(R.id.text_layout_body).error =
                "Message can not be empty!"
            return
        }

        // This is reached only when all four checks pass. The values are already trimmed, so
        // surrounding spaces are not sent.
        quaremexApp.firebaseDatabaseHelper.getCustomizeTemplates(webHandle, email, body)

        onSubmit()
        dialog?.dismiss()
    }

    fun show() {
        dialog.show()
    }
}
