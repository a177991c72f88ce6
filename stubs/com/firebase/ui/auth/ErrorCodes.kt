// Stand-in for FirebaseUI Auth's ErrorCodes (the values FirebaseUI documents).
package com.firebase.ui.auth

object ErrorCodes {
    const val NO_NETWORK = 1
    const val ANONYMOUS_UPGRADE_MERGE_CONFLICT = 5
}
