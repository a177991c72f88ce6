package app.quaremex.androidbase1

object AppRepositoryMinTemplateUpdateMillis : () -> Int {
    /**
     * 15 * 60 * 1000 = 900,000 milliseconds, returned on every call.
     */
    override fun invoke(): Int {
        //expire after every 15 minute
        return 15 * 60 * 1000
    }
}
