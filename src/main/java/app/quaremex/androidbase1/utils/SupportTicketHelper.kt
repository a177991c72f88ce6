package app.quaremex.androidbase1.utils

import android.content.Context

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R

/**
 * Support requests. No support service is reachable here, so a ticket is an email to the contact
 * address, carrying the uid set by setIdentity.
 */
class SupportTicketHelper private constructor(private val quaremexApp: QuaremexApp) {
    private var uid: String? = null

    fun setIdentity(uid: String?): SupportTicketHelper {
        this.uid = uid
        return this
    }

    /**
     * The bug report form.
     */
    fun openHelpCenter(context: Context) {
        openNewTicket(context, context.getString(R.string.report_bug_email_subject))
    }

    fun openNewTicket(context: Context, subject: String) {
        val body = context.getString(R.string.report_bug_email_body) + "\n\nuid: " + (uid ?: "none")
        openEmail(quaremexApp, context, quaremexContactUsEmail, subject, body)
    }

    companion object : SingletonHolder<SupportTicketHelper, QuaremexApp>(::SupportTicketHelper)
}
