// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase:firebase-auth, not served): a local, in-memory
// sign-in state. Anonymous sign-in makes a random uid; listeners hear every change on the main thread, and once
// when they are added, as with Firebase.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        mainHandler.post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /**
     * Makes a new anonymous uid on every call, unlike Firebase, which returns the anonymous user
     * already signed in.
     */
    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(newUid(), true, null, null))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = signIn(credential.user)

    fun signOut() {
        if (currentUser != null) {
            currentUser = null
            notifyListeners()
        }
    }

    /**
     * Sets the user and returns an already completed task, unlike Firebase, whose sign-in tasks
     * complete later.
     */
    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        notifyListeners()
        return Tasks.forResult(object : AuthResult {})
    }

    private fun notifyListeners() {
        listeners.forEach { l -> mainHandler.post { if (l in listeners) l.onAuthStateChanged(this) } }
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        fun getInstance(): FirebaseAuth = shared

        internal fun newUid(): String = UUID.randomUUID().toString().replace("-", "").take(28)
    }
}
