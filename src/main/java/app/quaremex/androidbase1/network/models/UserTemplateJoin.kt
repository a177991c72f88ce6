package app.quaremex.androidbase1.network.models

/**
 * Templates owned by a user are recorded as a TemplateTagJoin ending in "_my_template".
 */
@Deprecated("Use tags to save the user templates.")
data class UserTemplateJoin(
    val userId: String,
    val templateId: String
)
