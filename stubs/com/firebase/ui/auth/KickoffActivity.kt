// Stand-in for FirebaseUI Auth's sign-in screen (KickoffActivity): no UI and no network. It signs in a local
// stand-in Google account at once and answers RESULT_OK with an IdpResponse. With anonymous auto-upgrade the
// anonymous account is linked, so it keeps its uid (as FirebaseUI does for a Google account not yet in use).
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class KickoffActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val auth = FirebaseAuth.getInstance()
        val current = auth.currentUser
        val uid = if (current != null && (!current.isAnonymous || intent.getBooleanExtra(EXTRA_ANONYMOUS_UPGRADE, false))) {
            current.uid
        } else {
            FirebaseAuth.newUid()
        }
        auth.signInWithCredential(AuthCredential(FirebaseUser(uid, false, STAND_IN_EMAIL, STAND_IN_NAME)))
        setResult(RESULT_OK, IdpResponse("google.com", null, null).toIntent())
        finish()
    }

    companion object {
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        internal const val EXTRA_ANONYMOUS_UPGRADE = "com.firebase.ui.auth.anonymous_upgrade"
        private const val STAND_IN_EMAIL = "google.user@example.com"
        private const val STAND_IN_NAME = "Google User"
    }
}
