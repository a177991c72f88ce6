package app.quaremex.androidbase1.database

import androidx.room.TypeConverter
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Template's preview image and video are JsonElements; Room keeps them as their JSON text.
 */
class Converters {
    @TypeConverter
    fun fromJsonElement(value: JsonElement?): String? = value?.toString()

    @TypeConverter
    fun toJsonElement(value: String?): JsonElement? = value?.let { JsonParser.parseString(it) }
}
