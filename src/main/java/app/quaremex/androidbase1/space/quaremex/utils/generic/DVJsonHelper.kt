/*
 * Provides JSON parsing, encoding and tree rewriting built on kotlinx.serialization. As a
 * StringFormat it forwards encoding, decoding and its serializers module to the default Json, not
 * to the four configured instances. Callers pick those instances directly, and all of them encode
 * polymorphic values as arrays. The transform methods walk a JsonElement tree top-down and rebuild
 * objects and arrays from the results.
 */
package app.quaremex.androidbase1.space.quaremex.utils.generic

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.modules.SerializersModule

@Suppress("UndocumentedPublicClass", "UndocumentedPublicProperty", "FunctionName")
object DVJsonHelper : StringFormat {
    val plain = Json {
        useArrayPolymorphism = true
    }

    /**
     * Lenient mode accepts unquoted keys and unquoted string values.
     */
    val unquoted = Json {
        isLenient = true
        useArrayPolymorphism = true
    }

    val indented = Json {
        prettyPrint = true
        useArrayPolymorphism = true
    }

    val nonstrict = Json {
        isLenient = true
        ignoreUnknownKeys = true
        useArrayPolymorphism = true
    }

    /**
     * Always throws; the Nothing return type tells callers it never returns normally.
     */
    fun install(module: SerializersModule): Nothing {
        throw IllegalStateException("You should not install anything to global instance")
    }

    override val serializersModule: SerializersModule
        get() = Json.serializersModule


    override fun <T> encodeToString(serializer: SerializationStrategy<T>, obj: T): String =
        Json.encodeToString(serializer, obj)

    override fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, string: String): T =
        Json.decodeFromString(deserializer, string)

    /**
     * Goes through decodeFromString, so parsing uses the default strict Json rather than the
     * lenient instances.
     */
    fun parseJson(string: String): JsonElement =
        decodeFromString(JsonElement.serializer(), string)

    fun parseJsonObject(string: String): JsonObject =
        decodeFromString(JsonObject.serializer(), string)

    /**
     * jsonPrimitive throws on objects and arrays, so those pass through unchanged and the walk
     * descends into them; a transform that throws also leaves its node as it is. Example:
     * {"a":1,"b":[2]} with a doubling transform gives {"a":2,"b":[4]}.
     */
    suspend fun transformAllJsonPrimitive(json: JsonElement, transform: suspend (JsonPrimitive) -> JsonPrimitive): JsonElement = transformJsonRecursive(
        json
    ) {
        try {
            transform(it.jsonPrimitive)
        } catch (e: Exception) {
            it
        }
    }

    suspend fun transformJsonRecursive(json: JsonElement, transform: suspend (JsonElement) -> JsonElement): JsonElement {
        // The transform runs on a node before its children, and the children are then walked from
        // its result.
        val node = transform(json)
        if (node is JsonNull) return node
        try {
            val obj = node.jsonObject
            return JsonObject(
                obj.map { (key, value) ->
                    key to transformJsonRecursive(value, transform)
                }.toMap()
            )

        } catch (e: Exception) {
            // not an object, try it as an array
        }
        try {
            val arr = node.jsonArray
            return JsonArray(
                arr.map {
                    transformJsonRecursive(it, transform)
                }
            )

        } catch (e: Exception) {
            // neither object nor array, keep the transformed node
        }
        return node
    }


    /**
     * Returns a new object; an existing key is overwritten in its current position, and a new key
     * is appended.
     */
    fun setKey(json: JsonObject, key: String, element: JsonElement): JsonObject {
        return json.toMutableMap()
            .apply { set(key, element) }
            .let { JsonObject(it) }
    }

}
