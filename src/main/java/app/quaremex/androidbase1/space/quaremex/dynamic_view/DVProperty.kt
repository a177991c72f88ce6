/*
 * Lists the properties that can be sent, each with a name and an optional default value, and turns
 * one into a PropertyInfo or a JSON object string.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

import kotlinx.serialization.json.JsonPrimitive

/**
 * propertyName is the name sent to Unity (enums already define name). Camera sends WebCamView rather than its own
 * name.
 */
enum class DVProperty(var propertyName: String, var value: String? = null) {
    Rotate("Rotate", "-90"),
    Text("Text", ""),
    Color("Color"),
    Image("Image"),
    Font("Font"),
    Duration("Duration"),
    Delete("Delete", "true"),
    Zoom("Zoom"),
    Width("Width"),
    Height("Height"),
    BGColor("BGColor"),
    MultipleImage("MultipleImage"),
    Audio("Audio"),
    Camera("WebCamView", "Initialise"),
    SelectParent("SelectParent", "true"),
    SlideShow_AddImages("SlideShow_AddImages"),
    SlideShow_AddImage("SlideShow_AddImage"),
    ;

    /**
     * A null value is passed on as an empty string, so Color gives a PropertyInfo built from
     * "Color" and "".
     */
    fun info() : PropertyInfo {
        return PropertyInfo(propertyName, value ?: "")
    }

    /**
     * With no value the object holds only the name, while JsonPrimitive quotes and escapes a
     * value, so Rotate gives {"name": "Rotate", "value": "-90"}.
     */
    fun toJson() : String {
        if(value == null) {
            return "{\"name\": \"$propertyName\"}";
        }
        return "{\"name\": \"$propertyName\", \"value\": ${JsonPrimitive(value)}}";
    }
}
