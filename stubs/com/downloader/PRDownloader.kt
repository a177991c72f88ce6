// Replacement for PRDownloader (com.mindorks.android:prdownloader, not served): downloads a URL into
// dirPath/fileName over the served OkHttp 3 on a small thread pool (through a temp file, so the file appears
// only when complete) and reports on the main thread.
package com.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request

object PRDownloader {
    private val client by lazy { OkHttpClient() }
    private val executor by lazy { Executors.newFixedThreadPool(3) }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val ids = AtomicInteger()

    /**
     * Ignores both arguments, while PRDownloader keeps the context and config for its download
     * database and connection settings.
     */
    fun initialize(context: Context, config: PRDownloaderConfig) {}

    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)

    internal fun start(url: String, dirPath: String, fileName: String, listener: OnDownloadListener): Int {
        executor.execute {
            var error: Error? = null
            var temp: File? = null
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body()
                    if (!response.isSuccessful || body == null) {
                        error = Error("${response.code()} ${response.message()}")
                        return@use
                    }
                    val dir = File(dirPath).apply { mkdirs() }
                    val t = File.createTempFile("prd_$fileName", ".temp", dir).also { temp = it }
                    t.outputStream().use { out -> body.byteStream().copyTo(out) }
                    val target = File(dir, fileName)
                    if (!t.renameTo(target) && !(target.delete() && t.renameTo(target))) throw IOException("cannot write $target")
                }
            } catch (e: Exception) {
                temp?.delete()
                error = Error(null)
            }
            val result = error
            mainHandler.post { if (result == null) listener.onDownloadComplete() else listener.onError(result) }
        }
        // Ids here count up once per call, while PRDownloader derives the id from url, dirPath and
        // fileName, so repeating a download repeats its id.
        return ids.incrementAndGet()
    }
}

class DownloadRequestBuilder internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    fun build() = DownloadRequest(url, dirPath, fileName)
}

class DownloadRequest internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    /** Starts the download and returns its id. */
    fun start(listener: OnDownloadListener): Int = PRDownloader.start(url, dirPath, fileName, listener)
}
