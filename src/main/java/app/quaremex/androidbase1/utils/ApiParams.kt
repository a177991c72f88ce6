/*
 * Collects key/value pairs in a JSONObject and serializes them into an OkHttp request body typed
 * as UTF-8 JSON.
 */
package app.quaremex.androidbase1.utils

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

class ApiParams {
    private val jsonObject = JSONObject()

    fun put(key: String, value: Any) {
        jsonObject.put(key, value)
    }

    fun toJsonRequestBody(): RequestBody = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        jsonObject.toString())
}
