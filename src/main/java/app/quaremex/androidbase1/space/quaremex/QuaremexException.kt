/*
 * Extends Throwable directly rather than Exception, so catch (e: Exception) does not catch it.
 */
package app.quaremex.androidbase1.space.quaremex

class QuaremexException : Throwable {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
}
