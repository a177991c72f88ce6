/*
 * Declares the Room database holding templates, users, tags, the two join tables and template
 * JSON, and gives out one DAO per table group. Converters supplies conversions for entity fields
 * Room cannot store directly. Callers get a DAO from an AppDatabase instance and run its suspend
 * queries. The DAOs share nothing but the underlying SQLite file.
 */
package app.quaremex.androidbase1.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.quaremex.androidbase1.database.dao.TagDao
import app.quaremex.androidbase1.database.dao.TemplateDao
import app.quaremex.androidbase1.database.dao.TemplateJsonDao
import app.quaremex.androidbase1.database.dao.TemplateTagJoinDao
import app.quaremex.androidbase1.database.dao.UserDao
import app.quaremex.androidbase1.database.dao.UserTemplateJoinDao
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateJson
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.network.models.UserTemplateJoin

@Database(
    entities = [Template::class, User::class, Tag::class, TemplateTagJoin::class, UserTemplateJoin::class, TemplateJson::class],
    version = 12
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun templateDao(): TemplateDao
    abstract fun userDao(): UserDao
    abstract fun userTemplateJoinDao(): UserTemplateJoinDao
    abstract fun tagDao(): TagDao
    abstract fun templateTagJoinDao(): TemplateTagJoinDao
    abstract fun templateJsonDao(): TemplateJsonDao
}
