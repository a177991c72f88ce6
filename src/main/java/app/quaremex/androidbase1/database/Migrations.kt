/*
 * Holds hand-written Room schema migrations.
 */
package app.quaremex.androidbase1.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migrations {

    val FROM_11_TO_12: Migration = object : Migration(11, 12) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Both columns are nullable TEXT, so existing rows get NULL for purchase and
            // purchases.
            database.execSQL("ALTER TABLE Template ADD COLUMN purchase TEXT")
            database.execSQL("ALTER TABLE User ADD COLUMN purchases TEXT")
        }
    }
}
