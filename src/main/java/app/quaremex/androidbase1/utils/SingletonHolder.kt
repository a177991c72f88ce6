/*
 * Builds one instance lazily from the first call's argument with double-checked locking; the
 * volatile read serves later calls without locking, and the creator is dropped afterwards, so
 * later arguments are ignored.
 */
package app.quaremex.androidbase1.utils

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
