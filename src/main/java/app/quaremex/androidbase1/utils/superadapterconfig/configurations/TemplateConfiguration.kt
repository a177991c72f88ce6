/*
 * Holds the template sharing switch and the asset and thumbnail resolution strings.
 */
package app.quaremex.androidbase1.utils.superadapterconfig.configurations

data class TemplateConfiguration(
    val isTemplateSharingOn: Boolean = false,
    val assetResolution: String = "720",
    val thumbnailResoultion: String = "480"
)
