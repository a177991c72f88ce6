// Replacement for Firebase Dynamic Links' FirebaseDynamicLinks (not served; the service was shut down): links
// are built locally (DynamicLink.Builder) and read back from the opening Intent's data, with no server.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    fun createDynamicLink() = DynamicLink.Builder()

    /** The deep link in the Intent's data ("link" query parameter of a long dynamic link), or a null result. */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData> {
        val link = try {
            intent?.data?.getQueryParameter(PARAM_LINK)?.let { Uri.parse(it) }
        } catch (e: UnsupportedOperationException) {
            null // not a hierarchical URI
        }
        return Tasks.forResult(link?.let { PendingDynamicLinkData(it) })
    }

    companion object {
        internal const val PARAM_LINK = "link"
        private val shared by lazy { FirebaseDynamicLinks() }

        fun getInstance(): FirebaseDynamicLinks = shared
    }
}
