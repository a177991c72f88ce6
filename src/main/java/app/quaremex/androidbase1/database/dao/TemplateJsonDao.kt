/*
 * Stores TemplateJson rows, replacing any row with the same key, and fetches them by id.
 */
package app.quaremex.androidbase1.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.quaremex.androidbase1.network.models.TemplateJson

@Dao
interface TemplateJsonDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg templateJson: TemplateJson)

    @Delete
    suspend fun delete(vararg templateJson: TemplateJson)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM TemplateJson WHERE id = :id")
    suspend fun getTemplateJsonById(id: String): TemplateJson?
}
