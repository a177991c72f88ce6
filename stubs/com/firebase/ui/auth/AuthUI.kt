// Stand-in for FirebaseUI Auth's AuthUI (com.firebaseui:firebase-ui-auth, needs firebase-auth, not served).
// The sign-in intent opens KickoffActivity, the local Google sign-in stand-in; sign-out clears the local
// FirebaseAuth user.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    class SignInIntentBuilder internal constructor() {
        private var anonymousUpgrade = false

        /** Only Google is offered by the stand-in. */
        fun setAvailableProviders(idpConfigs: List<IdpConfig>) = this

        fun enableAnonymousUsersAutoUpgrade() = apply { anonymousUpgrade = true }

        fun setIsSmartLockEnabled(enabled: Boolean) = this

        /**
         * An implicit intent (AuthUI has no Context to name the app's package): the manifest must register
         * com.firebase.ui.auth.KickoffActivity with an intent filter for [KickoffActivity.ACTION_SIGN_IN].
         */
        fun build(): Intent = Intent(KickoffActivity.ACTION_SIGN_IN)
            .putExtra(KickoffActivity.EXTRA_ANONYMOUS_UPGRADE, anonymousUpgrade)
    }

    class IdpConfig private constructor() {
        class GoogleBuilder {
            fun build() = IdpConfig()
        }
    }

    companion object {
        private val shared by lazy { AuthUI() }

        fun getInstance(): AuthUI = shared
    }
}
