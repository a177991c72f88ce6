// Stand-in for FirebaseUI Auth's sign-in screen (KickoffActivity): no UI and no network. It signs in a local
// stand-in Google account at once and answers RESULT_OK with an IdpResponse. The account keeps the uid it was
// first signed in with (recorded in the app's preferences, so it lasts as long as the app's data). With anonymous
// auto-upgrade the anonymous account is linked, so it keeps its uid, as FirebaseUI does for a Google account not
// yet in use; when the account already belongs to another uid the answer is FirebaseUI's merge conflict
// (RESULT_CANCELED, ANONYMOUS_UPGRADE_MERGE_CONFLICT, with the account's credential for linking).
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class KickoffActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val accounts = getSharedPreferences(ACCOUNTS, MODE_PRIVATE)
        val auth = FirebaseAuth.getInstance()
        val current = auth.currentUser
        val upgrade = intent.getBooleanExtra(EXTRA_ANONYMOUS_UPGRADE, false)
        val existing = accounts.getString(STAND_IN_EMAIL, null)
        if (upgrade && current != null && current.isAnonymous && existing != null && existing != current.uid) {
            val credential = AuthCredential(FirebaseUser(existing, false, STAND_IN_EMAIL, STAND_IN_NAME))
            val error = FirebaseUiException(ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT)
            setResult(RESULT_CANCELED, IdpResponse(null, error, credential).toIntent())
            finish()
            return
        }
        val uid = existing ?: if (current != null && (!current.isAnonymous || upgrade)) {
            current.uid
        } else {
            FirebaseAuth.newUid()
        }
        accounts.edit().putString(STAND_IN_EMAIL, uid).apply()
        auth.signInWithCredential(AuthCredential(FirebaseUser(uid, false, STAND_IN_EMAIL, STAND_IN_NAME)))
        setResult(RESULT_OK, IdpResponse("google.com", null, null).toIntent())
        finish()
    }

    companion object {
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        internal const val EXTRA_ANONYMOUS_UPGRADE = "com.firebase.ui.auth.anonymous_upgrade"
        private const val ACCOUNTS = "com.firebase.ui.auth.standin_accounts"
        private const val STAND_IN_EMAIL = "google.user@example.com"
        private const val STAND_IN_NAME = "Google User"
    }
}
