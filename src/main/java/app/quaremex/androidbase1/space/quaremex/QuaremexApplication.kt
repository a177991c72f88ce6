/*
 * Gives callers the app-wide services: a current user that may be null, the database, a logger,
 * and an untyped context together with its runtime class.
 */
package app.quaremex.androidbase1.space.quaremex

import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.space.quaremex.utils.logging.Logger
import kotlin.reflect.KClass

interface QuaremexApplication {
    fun user(): User?
    val appDatabase: AppDatabase
    val context: Any
    val contextType: KClass<*>
    val logger: Logger
}
