// Stand-in for FirebaseUI Auth's IdpResponse: the sign-in screen's answer, read back from its result Intent.
package com.firebase.ui.auth

import android.content.Intent
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseUser

class IdpResponse internal constructor(
    val providerType: String?,
    val error: FirebaseUiException?,
    val credentialForLinking: AuthCredential?
) {
    internal fun toIntent(): Intent = Intent().putExtra(EXTRA_PROVIDER_TYPE, providerType).apply {
        error?.let { putExtra(EXTRA_ERROR_CODE, it.errorCode) }
        credentialForLinking?.user?.let {
            putExtra(EXTRA_LINK_UID, it.uid).putExtra(EXTRA_LINK_EMAIL, it.email).putExtra(EXTRA_LINK_NAME, it.displayName)
        }
    }

    companion object {
        private const val EXTRA_PROVIDER_TYPE = "com.firebase.ui.auth.idp_response.provider"
        private const val EXTRA_ERROR_CODE = "com.firebase.ui.auth.idp_response.error_code"
        private const val EXTRA_LINK_UID = "com.firebase.ui.auth.idp_response.link_uid"
        private const val EXTRA_LINK_EMAIL = "com.firebase.ui.auth.idp_response.link_email"
        private const val EXTRA_LINK_NAME = "com.firebase.ui.auth.idp_response.link_name"

        /** Null when the screen was left without an answer (no result Intent). */
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? {
            if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PROVIDER_TYPE)) return null
            val error = if (resultIntent.hasExtra(EXTRA_ERROR_CODE)) FirebaseUiException(resultIntent.getIntExtra(EXTRA_ERROR_CODE, 0)) else null
            // The credential is rebuilt from the uid, email and name extras alone, with false as
            // FirebaseUser's second argument; FirebaseUI parcels the whole response under one
            // extra.
            val credential = resultIntent.getStringExtra(EXTRA_LINK_UID)?.let {
                AuthCredential(FirebaseUser(it, false, resultIntent.getStringExtra(EXTRA_LINK_EMAIL), resultIntent.getStringExtra(EXTRA_LINK_NAME)))
            }
            return IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER_TYPE), error, credential)
        }
    }
}
