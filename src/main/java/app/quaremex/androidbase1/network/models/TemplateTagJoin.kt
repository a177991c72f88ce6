/*
 * Room row linking a template id to a tag id, keyed on both so each pair exists once.
 * containsSpecialTags detects per-user tag ids by suffix.
 */
package app.quaremex.androidbase1.network.models

import androidx.room.Entity

@Entity(tableName = "Template_Tag", primaryKeys = ["templateId", "tagId"])
data class TemplateTagJoin(
    val templateId: String,
    val tagId: String
) {
    fun containsSpecialTags() = tagId.contains("_viewed") ||
            tagId.contains("_liked") ||
            tagId.contains("_shared") ||
            tagId.contains("_my_template")
}
