// Stand-in for Firebase Auth's FirebaseUser: the signed-in account of the local sign-in stand-in.
package com.google.firebase.auth

import android.net.Uri

class FirebaseUser internal constructor(
    val uid: String,
    val isAnonymous: Boolean,
    val email: String?,
    val displayName: String?
) {
    val phoneNumber: String? get() = null
    val providerId: String get() = "firebase"
    val photoUrl: Uri? get() = null
}
