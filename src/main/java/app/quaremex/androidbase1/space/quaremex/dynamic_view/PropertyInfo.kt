/*
 * Holds one mutable string name and value, serializable with kotlinx.serialization.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

import kotlinx.serialization.Serializable

@Serializable
data class PropertyInfo(var name: String, var value: String)
