/*
 * Maintains the Template_Tag link between templates and tags and resolves it in both directions.
 * Link rows are upserted and deleted like entities. The join queries read Template or Tag rows
 * through them.
 */
package app.quaremex.androidbase1.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateTagJoin

@Dao
interface TemplateTagJoinDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg join: TemplateTagJoin)

    @Delete
    suspend fun delete(vararg join: TemplateTagJoin)

    /**
     * Returns the link rows for one template id, not the tags themselves; getTagsForTemplate
     * resolves them to Tag rows.
     */
    @Query("SELECT * FROM Template_Tag WHERE templateId = :id")
    suspend fun getJoin(id: String): List<TemplateTagJoin>

    @Query("SELECT * FROM Template_Tag WHERE tagId = :id")
    suspend fun getJoinUsingTagId(id: String): List<TemplateTagJoin>

    @Query("SELECT * FROM Template_Tag")
    suspend fun getAll(): List<TemplateTagJoin>

    /**
     * Returns only top-level templates (subTemplate 0), oldest first, capped at 100. When a tag
     * has more than 100, the newest ones are left out.
     */
    @Query(
        "SELECT * FROM Template INNER JOIN Template_Tag ON Template.id=Template_Tag.templateId " +
                "WHERE Template_Tag.tagId=:tagId AND Template.subTemplate=0 " +
                "ORDER BY Template.lastModified ASC LIMIT 100"
    )
    suspend fun getTemplatesForTag(tagId: String): List<Template>

    /**
     * Uses the same filter as getTemplatesForTag, but newest first and with no row cap.
     */
    @Query(
        "SELECT * FROM Template INNER JOIN Template_Tag ON Template.id=Template_Tag.templateId " +
                "WHERE Template_Tag.tagId=:tagId AND Template.subTemplate=0 " +
                "ORDER BY Template.lastModified DESC"
    )
    suspend fun getTemplatesForTagDesc(tagId: String): List<Template>

    /**
     * No subTemplate filter applies here, so any template id returns its linked tags.
     */
    @Query(
        "SELECT * FROM Tag INNER JOIN Template_Tag ON Tag.id=Template_Tag.tagId " +
                "WHERE Template_Tag.templateId=:templateId "
    )
    suspend fun getTagsForTemplate(templateId: String): List<Tag>

}
