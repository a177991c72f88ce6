/*
 * Room data access for the Tag table: upserts, deletes and lookups by id.
 */
package app.quaremex.androidbase1.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.quaremex.androidbase1.network.models.Tag

@Dao
interface TagDao {

    /**
     * REPLACE overwrites a row whose primary key already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg tag: Tag)

    @Delete
    suspend fun delete(vararg tag: Tag)

    @Query("SELECT * FROM Tag WHERE id = :id")
    suspend fun getTagById(id: String): List<Tag>

    /**
     * An empty ids list gives an empty IN clause, which matches no rows.
     */
    @Query("SELECT * FROM Tag WHERE id IN (:ids)")
    suspend fun getTags(ids: List<String>): List<Tag>

    @Query("SELECT * FROM Tag")
    suspend fun getTags(): List<Tag>
}
