/*
 * Shows a form dialog asking for an Instagram handle and an email, and records an influencer
 * application once both pass validation. The layout is inflated once and wrapped in a dialog that
 * cannot be cancelled, and the buttons are wired in init, so callers only construct the class and
 * call show(). Pressing the positive button validates the input; on success it saves through the
 * database helper, runs onSubmit, then dismisses.
 */
package app.quaremex.androidbase1.utils.dialog.influencer

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import app.quaremex.androidbase1.utils.isValidEmail
import app.quaremex.androidbase1.utils.setTransparentBg
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class InfluencerDialog(
    context: Context,
    private val quaremexApp: QuaremexApp,
    private val onSubmit: () -> Unit
) {
    /**
     * Inflated without a parent because the dialog's setView attaches it.
     */
    private val view: View =
        LayoutInflater.from(context).inflate(R.layout.layout_influencer_dialog, null)

    /**
     * Because the dialog is not cancelable, back presses and outside taps do nothing; only the
     * cross, negative or a successful submit close it.
     */
    private val dialog: AlertDialog = AlertDialog
        .Builder(context, getAlertDialogTheme(context))
        .setView(view)
        .setCancelable(false)
        .create()
        .apply {
            setTransparentBg()
        }

    init {
        //set user's email id field
        val user = quaremexApp.userLiveData.value
        // The email field stays empty when no user is loaded yet, so it can be typed by hand.
        if (user != null) {
            view.findViewById<TextInputEditText>(R.id.et_email).setText(user.email)
        }

        view.findViewById<ImageView>(R.id.btn_cross).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btn_negative).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btn_positive).setOnClickListener {
            onDialogSubmit(dialog)
        }
    }

    private fun onDialogSubmit(dialog: DialogInterface) {
        view.run {
            // Clears earlier errors so only the current failure is shown.
            findViewById<TextInputLayout>(R.id.text_layout_email).error = null
            findViewById<TextInputLayout>(R.id.text_layout_instaHandle).error = null
            val instaHandle = findViewById<TextInputEditText>(R.id.et_insta_handle).text?.trim().toString()
            val email = findViewById<TextInputEditText>(R.id.et_email).text?.trim().toString()
            // Checks stop at the first failure, so an empty handle with a bad email shows only the
            // handle error.
            when {
                instaHandle.isBlank() -> findViewById<TextInputLayout>(R.id.text_layout_instaHandle).error =
                    "Instagram handle can not be empty!"
                email.isBlank() -> findViewById<TextInputLayout>(R.id.text_layout_email).error =
                    "Email can not be empty!"
                !email.isValidEmail() -> findViewById<TextInputLayout>(R.id.text_layout_email).error =
                    "Email must be a valid email address."
                else -> {
                    // Saving happens before onSubmit and dismiss, so the callback runs after the
                    // request is made.
                    quaremexApp.firebaseDatabaseHelper.applyForInfluencer(instaHandle, email)
                    onSubmit.invoke()
                    dialog.dismiss()
                }
            }
        }
    }

    fun show() { dialog.show() }

}
