// Stand-in for Firebase Auth's AuthResult: the result type of the sign-in tasks.
package com.google.firebase.auth

interface AuthResult
