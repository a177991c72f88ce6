/*
 * Four sign-in states an authState can hold; only Anonymous and LoggedIn are tested by the default
 * checks.
 */
package app.quaremex.androidbase1.utils.auth

enum class AuthState() {
    UnInitialized,
    UnAuthenticated,
    Anonymous,
    LoggedIn

}
