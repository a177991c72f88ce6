package app.quaremex.androidbase1.space.quaremex.utils.generic

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.UnstableDefault
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonElementSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.modules.SerialModule

@Suppress("UndocumentedPublicClass", "UndocumentedPublicProperty", "FunctionName")
object DVJsonHelper : StringFormat {
    @UnstableDefault
    val plain = Json(
        JsonConfiguration(
            useArrayPolymorphism = true
        )
    )

    @UnstableDefault
    val unquoted = Json(
        JsonConfiguration(
            unquoted = true,
            useArrayPolymorphism = true
        )
    )

    @UnstableDefault
    val indented = Json(
        JsonConfiguration(
            prettyPrint = true,
            useArrayPolymorphism = true
        )
    )

    @UnstableDefault
    val nonstrict = Json(
        JsonConfiguration(
            strictMode = false,
            useArrayPolymorphism = true
        )
    )

    /**
     * The shared object has no module of its own, so installing one is always refused.
     */
    override fun install(module: SerialModule): Nothing {
        throw IllegalStateException("You should not install anything to global instance")
    }

    override val context: SerialModule
        get() = Json.plain.context


    /**
     * Uses the library's default Json, not any of the configured instances above.
     */
    @UnstableDefault
    override fun <T> stringify(serializer: SerializationStrategy<T>, obj: T): String =
        Json.stringify(serializer, obj)

    @UnstableDefault
    override fun <T> parse(deserializer: DeserializationStrategy<T>, string: String): T =
        Json.parse(deserializer, string)

    @UnstableDefault
    fun parseJson(string: String): JsonElement =
        parse(JsonElementSerializer, string)

    @UnstableDefault
    fun parseJsonObject(string: String): JsonObject =
        parse(JsonObjectSerializer, string)

    /**
     * Every node reaches the transform, but only primitives are changed. Objects and arrays fail
     * the primitive cast and stay as they were, as do primitives whose transform throws.
     */
    suspend fun transformAllJsonPrimitive(json: JsonElement, transform: suspend (JsonPrimitive) -> JsonPrimitive): JsonElement = transformJsonRecursive(
        json
    ) {
        try {
            transform(it.primitive)
        } catch (e: Exception) {
            it
        }
    }

    /**
     * The parent is transformed first, then the children of the result are visited. A null result
     * is returned without going deeper.
     */
    suspend fun transformJsonRecursive(json: JsonElement, transform: suspend (JsonElement) -> JsonElement): JsonElement {
        val _node = transform(json)
        if (_node.isNull) return _node
        // Objects and arrays are told apart by whether the accessor throws. Anything else is
        // returned as transformed.
        try {
            val obj = _node.jsonObject
            return JsonObject(
                obj.map { (key, value) ->
                    key to transformJsonRecursive(value, transform)
                }.toMap()
            )

        } catch (e: Exception) {
            // not an object, try it as an array
        }
        try {
            val arr = _node.jsonArray
            return JsonArray(
                arr.map {
                    transformJsonRecursive(it, transform)
                }
            )

        } catch (e: Exception) {
            // neither object nor array, keep the transformed node
        }
        return _node
    }


    /**
     * Returns a new object. An existing key is overwritten and the input is left unchanged.
     */
    fun setKey(json: JsonObject, key: String, element: JsonElement): JsonObject {
        return json.toMutableMap()
            .apply { set(key, element) }
            .let { JsonObject(it) }
    }

}
