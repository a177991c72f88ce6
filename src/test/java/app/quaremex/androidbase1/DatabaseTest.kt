/*
 * Checks the app's Room database in two ways. One test writes tags, templates, joins, a template
 * JSON and a user through the DAOs and reads them back through each query's filter and order; the
 * other builds a version 11 SQLite file by hand and opens it with Room as QuaremexApp does, so
 * Migrations.FROM_11_TO_12 must add the purchase columns while keeping the rows.
 */
package app.quaremex.androidbase1

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.database.Migrations
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateJson
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.network.models.User
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class DatabaseTest {
    private val app get() = RuntimeEnvironment.getApplication() as QuaremexApp

    @Test
    fun daoQueriesReadBackWhatWasWritten() = runBlocking {
        val db = app.db
        db.tagDao().insert(Tag("party", name = "party"), Tag("quotes", name = "quotes"))
        // The fields feed the asserts below: getTemplates() lists new (updatedAt 2) before old (1)
        // and leaves out the sub-template, getTemplates(1) lists only it, and
        // getTemplatesByPriority puts old (priority 2) before new (1). previewImg has only a 720
        // entry, which getImageAt() with no argument returns, and getSku reads android.default
        // from purchase.
        db.templateDao().insert(
            Template("old", updatedAt = 1, previewImg = JsonParser.parseString("""{"720": "old.png"}"""), priority = 2),
            Template("new", updatedAt = 2, purchase = """{"android": {"default": "sku_new"}}""", priority = 1),
            Template("sub", subTemplate = 1)
        )
        db.templateTagJoinDao().insert(TemplateTagJoin("old", "party"), TemplateTagJoin("new", "party"), TemplateTagJoin("new", "quotes"))
        db.templateJsonDao().insert(TemplateJson("json-old", """{"layers": []}"""))
        // purchases is a JSON array of template ids; hasAccess("new") holds because new is listed.
        db.userDao().insert(User(uid = "uid-1", id = "user-1", token = "token-1", purchases = """["new"]"""))

        assertEquals("quotes", db.tagDao().getTags(listOf("quotes")).single().name)
        assertEquals(listOf("new", "old"), db.templateDao().getTemplates().map { it.id })
        assertEquals(listOf("sub"), db.templateDao().getTemplates(1).map { it.id })
        assertEquals(listOf("old", "new"), db.templateDao().getTemplatesByPriority().map { it.id })
        assertEquals("old.png", db.templateDao().getTemplates(listOf("old")).single().getImageAt())
        assertEquals("sku_new", db.templateDao().getTemplates(listOf("new")).single().getSku())
        assertEquals(listOf("old", "new"), db.templateTagJoinDao().getTemplatesForTag("party").map { it.id })
        assertEquals(setOf("party", "quotes"), db.templateTagJoinDao().getTagsForTemplate("new").map { it.name }.toSet())
        assertEquals("""{"layers": []}""", db.templateJsonDao().getTemplateJsonById("json-old")?.templateJson)
        val user = db.userDao().getUserByUid("uid-1")!!
        assertEquals("token-1", user.token)
        assertTrue(user.hasAccess("new"))
    }

    @Test
    fun version11DatabaseMigratesTo12KeepingItsRows() {
        // getDatabasePath is where Room looks for a database named v11.db; mkdirs makes sure the
        // folder exists before SQLite creates the file.
        val file = app.getDatabasePath("v11.db").apply { parentFile?.mkdirs() }
        // use closes this raw connection before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v11 ->
            // Version 11: the tables of version 12 without Template.purchase and User.purchases.
            v11.execSQL("CREATE TABLE `Template` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastModified` INTEGER NOT NULL, `name` TEXT, `previewImg` TEXT, `previewVideo` TEXT, `lastModifyingUser` TEXT, `totalLikes` INTEGER NOT NULL, `totalViews` INTEGER NOT NULL, `totalShares` INTEGER NOT NULL, `jsonId` TEXT, `subTemplate` INTEGER NOT NULL, `priority` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            v11.execSQL("CREATE TABLE `User` (`uid` TEXT NOT NULL, `id` TEXT NOT NULL, `token` TEXT, `tokenExpiry` INTEGER NOT NULL, `email` TEXT, `name` TEXT, `phoneNo` TEXT, `providerId` TEXT, `photoUrl` TEXT, `referredBy` TEXT, `totalPoints` INTEGER NOT NULL, `isDev` INTEGER NOT NULL, `isUpdateRequired` INTEGER NOT NULL, `subscription` TEXT, PRIMARY KEY(`uid`))")
            v11.execSQL("CREATE TABLE `Tag` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `name` TEXT, `color` TEXT, `paid` INTEGER NOT NULL, `iconUrl` TEXT, PRIMARY KEY(`id`))")
            v11.execSQL("CREATE TABLE `Template_Tag` (`templateId` TEXT NOT NULL, `tagId` TEXT NOT NULL, PRIMARY KEY(`templateId`, `tagId`))")
            v11.execSQL("CREATE TABLE `User_Template` (`uid` TEXT NOT NULL, `templateId` TEXT NOT NULL, PRIMARY KEY(`uid`, `templateId`))")
            v11.execSQL("CREATE TABLE `TemplateJson` (`id` TEXT NOT NULL, `templateJson` TEXT, PRIMARY KEY(`id`))")
            // room_master_table is where Room keeps its schema identity, created here as in a file
            // Room made.
            v11.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            v11.execSQL("INSERT INTO room_master_table VALUES (42, 'version 11')")
            v11.execSQL("INSERT INTO Template VALUES ('t1', 1, 2, 'kept', NULL, NULL, 'creator', 3, 4, 5, 'json-1', 0, 0)")
            v11.execSQL("INSERT INTO User VALUES ('uid-1', 'user-1', 'token-1', 0, NULL, 'Ann', NULL, NULL, NULL, NULL, 7, 0, 0, NULL)")
            // Room compares SQLite's user_version with the version it expects, so setting 11 is
            // what triggers the migration to 12.
            v11.version = 11
        }

        // As QuaremexApp opens its database.
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "v11.db")
            .addMigrations(Migrations.FROM_11_TO_12)
            .fallbackToDestructiveMigration()
            .build()
        // fallbackToDestructiveMigration would drop every table if no path from 11 to 12 were
        // found, so the kept name and points show that FROM_11_TO_12 ran.
        runBlocking {
            val template = db.templateDao().getTemplates(listOf("t1")).single()
            assertEquals("kept", template.name)
            // Rows from version 11 get null in the added purchase column, and it takes writes
            // afterwards; User.purchases behaves the same below.
            assertNull(template.purchase)
            db.templateDao().insert(template.copy(purchase = "{}"))
            assertEquals("{}", db.templateDao().getTemplates(listOf("t1")).single().purchase)

            val user = db.userDao().getUserByUid("uid-1")!!
            assertEquals(7, user.totalPoints)
            assertNull(user.purchases)
            db.userDao().insert(user.copy(purchases = "[]"))
            assertEquals("[]", db.userDao().getUserByUid("uid-1")?.purchases)
        }
        // This Room instance is separate from app.db, so it is closed here.
        db.close()
    }
}
