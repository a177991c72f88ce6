/*
 * Links users to templates through the User_Template table and resolves a user's templates through
 * those link rows.
 */
package app.quaremex.androidbase1.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.UserTemplateJoin

@Dao
interface UserTemplateJoinDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg join: UserTemplateJoin)

    @Delete
    suspend fun delete(vararg join: UserTemplateJoin)

    @Query("SELECT * FROM User_Template WHERE uid = :userId")
    suspend fun getJoin(userId: String): List<UserTemplateJoin>

    /**
     * Returns every link row for all users.
     */
    @Query("SELECT * FROM User_Template")
    suspend fun get(): List<UserTemplateJoin>

    /**
     * Unlike the tag joins, this applies no subTemplate filter, ordering or row cap.
     */
    @Query("SELECT * FROM Template INNER JOIN User_Template ON Template.id=User_Template.templateId " +
            "WHERE User_Template.uid=:userId")
    suspend fun getTemplatesForUser(userId: String): List<Template>
}
