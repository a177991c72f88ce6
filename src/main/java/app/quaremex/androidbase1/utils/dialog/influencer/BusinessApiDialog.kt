/*
 * Collects an email in a non-cancelable dialog, prefilled with the current user's email when one
 * is loaded. The close and cancel buttons only dismiss it. Submit validates the field and, on
 * success, passes the email to applyForBusinessApi, runs onSubmit and dismisses.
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
 * [BusinessApiDialog] shows the dialog for the apply for Business API
 */
class BusinessApiDialog(
    context: Context,
    private val quaremexApp: QuaremexApp,
    private val onSubmit: () -> Unit
) {
    private val view = LayoutInflater.from(context).inflate(R.layout.layout_business_api_dialog, null)

    private val dialog: AlertDialog =
        AlertDialog.Builder(context, getAlertDialogTheme(context)).setView(view)
            .setCancelable(false).create()

    init {
        dialog.setTransparentBg()
        quaremexApp.userLiveData.value?.let {
            view.findViewById<TextInputEditText>(R.id.et_email).setText(it.email)
        }
        view.findViewById<ImageView>(R.id.btn_cross).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btn_negative).setOnClickListener {
            dialog.dismiss()
        }
        // These buttons belong to the inflated layout, not to the AlertDialog itself, so nothing
        // closes the dialog unless a listener dismisses it. A failed check therefore leaves it
        // open for another attempt.
        view.findViewById<Button>(R.id.btn_positive).setOnClickListener {
            onDialogSubmit(dialog)
        }
    }

    private fun onDialogSubmit(dialog: DialogInterface?) {
        // Clears an error left by an earlier attempt so that only the message from the current
        // check is shown.
        view.findViewById<TextInputLayout>(R.id.text_layout_email).error = null
        val email = view.findViewById<TextInputEditText>(R.id.et_email).text?.trim().toString()

        // The blank check runs first, so an empty field gets its own message instead of the
        // invalid-address one.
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

        // This is reached only after both checks pass. onSubmit runs and the dialog closes only
        // after the request call has been made.
        quaremexApp.firebaseDatabaseHelper.applyForBusinessApi(email)

        onSubmit()
        dialog?.dismiss()
    }

    fun show() {
        dialog.show()
    }
}
