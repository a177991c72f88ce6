package app.quaremex.androidbase1

/**
 * A refresh whose token has expired.
 */
class RefreshExpiredException(message: String? = null) : Exception(message)
