// Stand-in for FirebaseUI Auth's IdpResponse: the sign-in screen's answer, read back from its result Intent.
package com.firebase.ui.auth

import android.content.Intent
import com.google.firebase.auth.AuthCredential

class IdpResponse internal constructor(
    val providerType: String?,
    val error: FirebaseUiException?,
    val credentialForLinking: AuthCredential?
) {
    internal fun toIntent(): Intent = Intent().putExtra(EXTRA_PROVIDER_TYPE, providerType)

    companion object {
        private const val EXTRA_PROVIDER_TYPE = "com.firebase.ui.auth.idp_response.provider"

        /** Null when the screen was left without an answer (no result Intent). */
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? {
            if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PROVIDER_TYPE)) return null
            return IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER_TYPE), null, null)
        }
    }
}
