/*
 * Declares what an auth helper exposes: a mutable AuthState, a Firebase auth state listener that
 * can be attached and detached, and anonymous login and logout. The two default checks compare
 * authState only.
 */
package app.quaremex.androidbase1.utils.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

interface AuthListener{

    var authState: AuthState

    val firebaseAuthStateListener: FirebaseAuth.AuthStateListener

    val currentUid : String?

    fun isAnonymous() = authState == AuthState.Anonymous

    fun isLoggedIn() = authState == AuthState.LoggedIn

    fun attachAuthStateListener()

    fun detachAuthStateListener()

    fun loginAnonymously()

    fun logout(): Task<Void>

}
