/*
 * Reads MediaStore and the file system to choose gallery folders and their images. getImageBuckets
 * counts images for each bucket display name and ranks the buckets, giving extra weight to common
 * camera and picture folder names. getImagesByBucket then lists one bucket's image paths, newest
 * first. The two directory helpers list the subfolders or files of a path without querying
 * MediaStore. Both queries skip rows whose file no longer exists on disk.
 */
package app.quaremex.androidbase1.utils.gallery

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

import java.io.File
import java.util.Locale

import timber.log.Timber

/**
 * Holds a bucket name and the path of its first image. The companion helpers work on plain strings
 * and never create this class.
 */
data class ImageBucket(val name: String, val firstImagePath: String) {
    companion object {
        fun getDirectoryPaths(directory: String): ArrayList<String?> {
            val paths = ArrayList<String?>()
            // listFiles returns null when the path is not a readable directory, so the result is
            // an empty list.
            val files = File(directory).listFiles()
            files?.let {
                for (i in files.indices) {
                    if (files[i].isDirectory) {
                        paths.add(files[i].absolutePath)
                    }
                }
            }
            return paths
        }

        fun getFilePaths(directory: String): ArrayList<String?> {
            val paths = ArrayList<String?>()
            val files = File(directory).listFiles()
            files?.let {
                for (i in files.indices) {
                    if (files[i].isFile) {
                        paths.add(files[i].absolutePath)
                    }
                }
            }
            return paths
        }

        fun getImageBuckets(context: Context): List<String> {
            val histogram: HashMap<String, Int> = HashMap()
            // A bonus is added only once, on the first image seen in a bucket, and is matched on
            // the lowercased name. For example, "Camera" with 3 images scores 1 + 9999 + 2 =
            // 10002, while "Downloads" with 50 images scores 50, so Camera ranks first.
            val commonFolders: HashMap<String, Int> = hashMapOf(
                "camera" to 9999,
                "dcim" to 8998,
                "dcim0" to 7997,
                "dcim1" to 6996,
                "photos" to 2900,
                "photo" to 1900,
                "pictures" to 900,
                "picture" to 900,
                "images" to 900,
                "image" to 900,
            )

            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection: Array<String> =
                listOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA).toTypedArray()

            var cursor: Cursor? = null
            // A query that throws is logged and treated like a null cursor, which yields an empty
            // list.
            try {
                cursor = context.contentResolver.query(uri, projection, null, null, null)
            } catch (e: Exception) {
                Timber.w(e)
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val name = cursor.getString(cursor.getColumnIndex(projection[0]))
                    val folderPath = cursor.getString(cursor.getColumnIndex(projection[1]))

                    if(name != null && folderPath != null && File(folderPath).exists()) {
                        if (!histogram.containsKey(name)) {
                            val score = commonFolders[name.lowercase(Locale.getDefault())] ?: 0
                            histogram[name] = 1 + score
                        } else {
                            histogram[name] = (histogram[name] ?: 0) + 1
                        }
                    }
                }
                cursor.close()
            }

            // Equal scores come out in HashMap iteration order, which is not specified.
            return histogram.toList().sortedByDescending { it.second}.map { it.first }
        }

        fun getImagesByBucket(mContext: Context, bucketPath: String): ArrayList<String> {
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection: Array<String> =
                arrayOf(MediaStore.Images.Media.DATA)
            val data = ArrayList<String>()
            // The argument is matched against BUCKET_DISPLAY_NAME, so callers pass a name from
            // getImageBuckets.
            val selectionArgs = arrayOf(bucketPath)
            val cursor = mContext.contentResolver.query(
                uri,
                projection,
                "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} =?",
                selectionArgs,
                "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val path = cursor.getString(cursor.getColumnIndex(projection[0]))
                    // Duplicate paths are dropped. contains scans the list, so a bucket with n
                    // images costs up to n² comparisons.
                    if (path != null && File(path).exists() && !data.contains(path)) {
                        data.add(path)
                    }
                }
                cursor.close()
            }
            return data
        }
    }
}
