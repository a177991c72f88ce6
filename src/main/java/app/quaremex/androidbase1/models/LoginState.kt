/*
 * Tracks a login attempt: not begun, in progress, succeeded or failed.
 */
package app.quaremex.androidbase1.models

enum class LoginState {
    NOT_INITIALIZED,
    STARTED,
    SUCCESS,
    FAIL
}
