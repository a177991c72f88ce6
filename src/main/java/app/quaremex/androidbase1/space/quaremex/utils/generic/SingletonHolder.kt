package app.quaremex.androidbase1.space.quaremex.utils.generic

/**
 * Used to create singleton with parameter
 * @param creator the create function that will be used to create the object
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    /**
     * Only the first call's arg builds the instance. Later args are ignored.
     */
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
                // Cleared so the creator and whatever it captured can be garbage collected.
                creator = null
                created
            }
        }
    }
}
