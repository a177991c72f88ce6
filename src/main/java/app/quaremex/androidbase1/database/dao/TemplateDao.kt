/*
 * Reads and writes the Template table. The list queries filter on subTemplate, which defaults to
 * 0, and the name searches filter on creator and exclude one id.
 */
package app.quaremex.androidbase1.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.quaremex.androidbase1.network.models.Template

@Dao
interface TemplateDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg template: Template)

    @Delete
    suspend fun delete(vararg template: Template)

    /**
     * Returns at most the 100 most recently modified templates, newest first.
     */
    @Query("SELECT * FROM Template WHERE subTemplate = :subTemplate ORDER BY lastModified DESC LIMIT 100")
    suspend fun getTemplates(subTemplate: Int = 0): List<Template>

    /**
     * Has no row cap, unlike the overload above. Ids that are not found are simply absent from the
     * result.
     */
    @Query("SELECT * FROM Template WHERE id IN (:ids) AND subTemplate = :subTemplate ORDER BY lastModified DESC")
    suspend fun getTemplates(ids: List<String>, subTemplate: Int = 0): List<Template>

    /**
     * Orders by priority rather than recency, and limit caps the count; for example, limit 10
     * returns the ten highest priorities.
     */
    @Query(
        "SELECT * FROM Template WHERE subTemplate = :subTemplate ORDER BY priority DESC " +
                "LIMIT :limit "
    )
    suspend fun getTemplatesByPriority(
        subTemplate: Int = 0,
        limit: Int = 100
    ): List<Template>

    /**
     * LIKE matches only what the caller's pattern allows, so wildcards such as %abc% must be in
     * templateNameToSearch. IS NOT treats NULL as a value: with creatorId null, only templates
     * whose lastModifyingUser is set are kept.
     */
    @Query("SELECT * FROM Template WHERE name LIKE :templateNameToSearch AND lastModifyingUser IS NOT :creatorId AND id IS NOT :templateIdToDiscard")
    suspend fun getTemplatesContainsName(
        templateNameToSearch: String,
        creatorId: String?,
        templateIdToDiscard: String
    ): List<Template>

    /**
     * Mirrors the query above but keeps templates last modified by creatorId. A null creatorId
     * matches rows whose lastModifyingUser is NULL.
     */
    @Query("SELECT * FROM Template WHERE name LIKE :templateNameToSearch AND lastModifyingUser IS :creatorId AND id IS NOT :templateIdToDiscard")
    suspend fun getTemplatesMatchesName(
        templateNameToSearch: String,
        creatorId: String?,
        templateIdToDiscard: String
    ): List<Template>

}
