// Replacement for Firebase Functions callables (firebase-functions, not served): a call POSTs {"data": …} as
// JSON to <base URL><name> over the served OkHttp and reads {"result": …} back, as the callable protocol does.
// No default host: setBaseUrl points it at the backend stand-in (e.g. "http://127.0.0.1:<port>/functions/");
// until then every call fails.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val shared by lazy { FirebaseFunctions() }
        internal val client by lazy { OkHttpClient() }
        internal val executor by lazy { Executors.newSingleThreadExecutor() }

        @Volatile
        internal var baseUrl: String? = null

        fun getInstance(): FirebaseFunctions = shared

        /** Callables are posted under [url] (a "/" is added when missing); null turns them off. */
        @JvmStatic
        fun setBaseUrl(url: String?) {
            baseUrl = url?.let { if (it.endsWith("/")) it else "$it/" }
        }
    }
}

class HttpsCallableReference internal constructor(private val name: String) {

    /** [data]: Map, List, JSONObject, JSONArray, String, Number, Boolean or null. */
    fun call(data: Any?): Task<HttpsCallableResult> {
        val source = TaskCompletionSource<HttpsCallableResult>()
        val base = FirebaseFunctions.baseUrl
            ?: return source.task.also { source.setException(IllegalStateException("FirebaseFunctions base URL not set")) }
        val body = JSONObject().put("data", JSONObject.wrap(data) ?: JSONObject.NULL).toString()
        FirebaseFunctions.executor.execute {
            try {
                val request = Request.Builder().url(base + name)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)).build()
                FirebaseFunctions.client.newCall(request).execute().use { response ->
                    val text = response.body()?.string() ?: ""
                    if (!response.isSuccessful) throw IOException("callable $name: HTTP ${response.code()}")
                    val result = if (text.isBlank()) null else JSONObject(text).opt("result")
                    source.setResult(HttpsCallableResult(result.takeIf { it != JSONObject.NULL }))
                }
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}

/** [data] is the callable's "result": JSONObject, JSONArray, String, Number, Boolean or null. */
class HttpsCallableResult internal constructor(val data: Any?)
