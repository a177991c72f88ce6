// Stand-in for Firebase Auth's AuthCredential: here it simply carries the account it signs in.
package com.google.firebase.auth

open class AuthCredential internal constructor(internal val user: FirebaseUser)
