/*
 * Stores strings and Gson-serialized objects as files named after their keys in a subdirectory of
 * the app cache directory, and records each successful write time in a private SharedPreferences
 * file under the key plus "_updatedAt". Reads fall back to a caller-supplied default when the file
 * is missing, unreadable or unparsable. isExpired and hasCache consult only the timestamp, not the
 * file, so the two stores can disagree.
 */
package app.quaremex.androidbase1.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import java.io.File

import timber.log.Timber

class CacheHelper {
    companion object {
        const val TAG_ORDER_RESPONSE_CACHE = "tag_order"
        const val TEMPLATE_ORDER_RESPONSE_CACHE = "template_order"

        private const val CACHE_SUB_DIR = ".quaremexCache"
        private const val PREF_KEY = "_updatedAt"
        /**
         * 1000 * 60 * 15 = 900,000 ms, i.e. 15 minutes.
         */
        private const val CACHE_EXPIRY_TIME_MS = 1000 * 60 * 15

        private fun getFilePathFromKey(context: Context, key: String): String {
            val cachePath = "${context.cacheDir.absolutePath}/$CACHE_SUB_DIR"

            // ensure dir exists
            File(cachePath).mkdirs()

            // An empty key yields the directory path plus a trailing slash, which clearAllCache
            // relies on to target the whole directory.
            return "$cachePath/$key"
        }

        fun readFromCache(context: Context, key: String, default: String = ""): String {
            val path = getFilePathFromKey(context, key)
            if (File(path).exists().not()) {
                return default
            }

            var jsonStr = default
            try {
                // On a read failure jsonStr keeps the default and the error is only logged.
                jsonStr = readFromFile(path)
            } catch (e: Exception) {
                Timber.w(e)
            }

            return jsonStr
        }

        fun writeToCache(context: Context, key: String, value: String) {
            val path = getFilePathFromKey(context, key)
            try {
                writeToFile(path, value)

                // update timestamp for this cache
                getCachePreference(context).edit()
                    .putLong(key + PREF_KEY, System.currentTimeMillis())
                    .apply()
            } catch (e: Exception) {
                Timber.w(e)
            }
        }

        /**
         * An empty cache, a parse failure or a null result from Gson all return default unchanged.
         */
        fun <T> readFromCacheJson(context: Context, key: String, default: T, outType: Class<T>, gson: Gson): T {
            var obj = default
            val jsonStr = readFromCache(context, key)

            try {
                if (jsonStr.isNotEmpty()) {
                    // Elvis keeps the default when Gson returns null, as it does for the JSON text
                    // null; a missing file yields "" and skips parsing entirely.
                    obj = gson.fromJson(jsonStr, outType) ?: obj
                }
            } catch (e: Exception) {
                Timber.w(e)
            }

            return obj
        }

        fun writeToCacheJson(context: Context, key: String, data: Any, gson: Gson) {
            try {
                // Catches serialization errors from toJson; write errors are already caught inside
                // writeToCache.
                writeToCache(context, key, gson.toJson(data))
            } catch (e: Exception) {
                Timber.w(e)
            }
        }

        fun removeFromCache(context: Context, key: String) {
            val path = getFilePathFromKey(context, key)

            val file = File(path)
            if (file.exists()) {
                file.delete()
            }

            // remove timestamp as well
            getCachePreference(context)
                .edit()
                .remove(key + PREF_KEY)
                .apply()

            removePreference(context, listOf(key))
        }

        // delete all cache & related information
        fun clearAllCache(context: Context) {
            // clear all cache files
            val path = getFilePathFromKey(context, "")
            // Deletes the directory and every file in it.
            File(path).deleteRecursively()

            // Only the timestamps of these two keys are removed here.
            removePreference(context, listOf(TAG_ORDER_RESPONSE_CACHE, TEMPLATE_ORDER_RESPONSE_CACHE))
        }

        private fun removePreference(context: Context, keys: List<String>) {
            val editor = getCachePreference(context).edit()
            keys.forEach {
                editor.remove(it + PREF_KEY)
            }
            editor.apply()
        }

        // last updated time for cache
        private fun getLastCacheTime(context: Context, key: String): Long {
            // A key never written returns 0, so isExpired reports it as expired.
            return getCachePreference(context).getLong(key + PREF_KEY, 0)
        }

        fun isExpired(context: Context, key: String): Boolean {
            val lastUpdatedTime = getLastCacheTime(context, key)
            // Example: written at 1,000,000 ms and checked at 1,900,001 ms gives 900,001 >
            // 900,000, so expired; a difference of exactly 900,000 still counts as fresh.
            return System.currentTimeMillis() - lastUpdatedTime > CACHE_EXPIRY_TIME_MS
        }

        private fun getCachePreference(context: Context): SharedPreferences =
            context.getSharedPreferences("quaremex_cache", Context.MODE_PRIVATE)

        /**
         * Checks the timestamp entry only, so it stays true if the file disappears by any path
         * other than removeFromCache.
         */
        fun hasCache(context: Context, key: String): Boolean = getCachePreference(context).contains(key + PREF_KEY)
    }
}
