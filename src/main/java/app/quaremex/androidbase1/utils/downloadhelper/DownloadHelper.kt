/*
 * Keeps downloaded files in a hidden folder inside the app's external cache directory, naming each
 * one from the caller's name plus an extension taken from the URL. get looks in that folder first
 * and calls back at once with a file it finds there; only when nothing is there does it pass the
 * work to the subclass's downloadFile. getBlocking turns that callback flow into a suspending
 * call. hasFile, deleteFile and deleteAll use the same file paths without downloading anything.
 */
package app.quaremex.androidbase1.utils.downloadhelper

import android.content.Context
import android.net.Uri
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

abstract class DownloadHelper(private val context: Context) {

    companion object {
        private const val DOWNLOAD_FOLDER = ".download"
    }

    /**
     * Both callbacks are empty, so neither a result nor an error reaches the caller.
     */
    fun download(url: String, name: String) {
        get(url, name, {}, {})
    }

    fun get(url: String, name: String, onDownloadComplete: (File) -> Unit, onError: (String) -> Unit) {
        val fileName = toFileName(url, name)
        getFileFromCache(fileName)?.let {
            onDownloadComplete(it)
            return
        }
        downloadFile(url, fileName, onDownloadComplete, onError)
    }

    /**
     * Suspends until one of the callbacks runs; an error message is dropped and the call returns
     * null.
     */
    suspend fun getBlocking(url: String, name: String): File? = suspendCoroutine { continuation ->
        get(
            url,
            name,
            onDownloadComplete = { downloadedFile ->
                continuation.resume(downloadedFile)
            },
            onError = {
                continuation.resume(null)
            })
    }

    fun hasFile(url: String, name: String): Boolean {
        return getFileFromCache(toFileName(url, name)) != null
    }

    fun deleteFile(url: String, name: String): Boolean {
        val fileName = toFileName(url, name)

        return if (fileName.isNotEmpty()) {
            getFile(fileName).delete()
        } else {
            false
        }
    }

    fun deleteAll(): Boolean {
        return deleteDir(File(getDefaultDirPath()))
    }

    /**
     * Deletes a directory's contents depth-first before the directory itself, because File.delete
     * fails on a directory that is not empty.
     */
    private fun deleteDir(dir: File): Boolean {
        return when {
            dir.isDirectory -> {
                val children = dir.list()

                // Stops at the first child that cannot be deleted
                for (child in children) {
                    val childFile = File(dir, child)
                    if (!deleteDir(childFile)) {
                        return false
                    }
                }
                dir.delete()
            }
            dir.isFile -> dir.delete()
            else -> false
        }
    }

    private fun toFileName(url: String, name: String): String {
        return "$name${getExtension(url)}"
    }

    private fun getDefaultDirPath() = "${context.externalCacheDir?.absolutePath}/$DOWNLOAD_FOLDER"

    protected fun getSafeDownloadPath(): String {
        val path = getDefaultDirPath()
        val file = File(path)
        if (!file.exists() && !file.isDirectory) {
            file.mkdirs()
        }
        return path
    }

    private fun getFile(fileName: String): File {
        return File("${getSafeDownloadPath()}/$fileName")
    }

    // Takes the extension from the last path segment, ".mp4" when there is none
    private fun getExtension(url: String): String {
        if (url.contains(".")) {
            val uri = Uri.parse(url)
            uri.lastPathSegment?.let {
                val lastIndex = it.lastIndexOf(".")
                if (lastIndex >= 0) {
                    return it.substring(lastIndex, it.length)
                }
            }
        }
        return ".mp4"
    }

    /**
     * Calling getFile also creates the download folder if it is missing.
     */
    protected fun getFileFromCache(fileName: String): File? {
        val file = getFile(fileName)
        return if (file.exists()) file else null
    }

    internal abstract fun downloadFile(
        url: String,
        fileName: String,
        onDownloadComplete: (File) -> Unit,
        onDownloadError: (String) -> Unit)
}
