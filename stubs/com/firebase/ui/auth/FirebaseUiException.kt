// Stand-in for FirebaseUI Auth's FirebaseUiException: a sign-in error with one of the ErrorCodes.
package com.firebase.ui.auth

class FirebaseUiException internal constructor(val errorCode: Int) : Exception("FirebaseUI error $errorCode")
