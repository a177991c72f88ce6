/*
 * Decoded from a SetSelected message: an object type and its string properties.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

import kotlinx.serialization.Serializable

@Serializable
data class AnimationObjectMessage(
        var type: AnimationObjectType,
        var properties: ArrayList<String>
)
