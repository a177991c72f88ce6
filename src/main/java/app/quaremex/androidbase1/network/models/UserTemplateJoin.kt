/*
 * Room row linking a user's uid to a template id, keyed on both. It is marked deprecated in favour
 * of storing user templates as tags.
 */
package app.quaremex.androidbase1.network.models

import androidx.room.ColumnInfo
import androidx.room.Entity

@Deprecated("Use tags to save the user templates.")
@Entity(tableName = "User_Template", primaryKeys = ["uid", "templateId"])
data class UserTemplateJoin(
    @ColumnInfo(name = "uid") val userId: String,
    val templateId: String
)
