package app.quaremex.androidbase1.database

import androidx.room.TypeConverter

import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * JSON columns (Template.previewImg, previewVideo) are stored as their JSON text.
 */
class Converters {
    @TypeConverter
    fun fromJsonElement(element: JsonElement?): String? = element?.toString()

    @TypeConverter
    fun toJsonElement(json: String?): JsonElement? = json?.let { JsonParser.parseString(it) }
}
