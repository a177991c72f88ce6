/*
 * Names analytics parameter keys; Logger.analytics replaces each with its event string.
 */
package app.quaremex.androidbase1.space.quaremex.utils.logging

import kotlinx.serialization.Serializable

enum class LogParams(val event: String, val default: Serializable? = null) {
    Value("Value")
}
