/*
 * Template is a Room entity for a template whose preview image and video are JSON objects keyed by
 * resolution, whose purchase data is a JSON string and which carries like, view and share
 * counters. The preview getters resolve one URL or path from those objects with a largest-first
 * fallback, and the file-name, sharing and update helpers build on them. addToDb writes the
 * template row, a placeholder TemplateJson, a fresh tag and the tag joins in that order, then
 * reads the tags back. addTagToJoin and saveToDb instead launch their inserts on GlobalScope and
 * return at once, while getSku and generateSku derive store identifiers from purchase, name and
 * id.
 */
package app.quaremex.androidbase1.network.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.space.quaremex.QuaremexApplication
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewProject
import app.quaremex.androidbase1.utils.randomSimpleString
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

@Entity
data class Template(
        @PrimaryKey var id: String,
        var createdAt: Long = 0,
        @ColumnInfo(name = "lastModified") var updatedAt: Long = 0,
        var name: String? = null,
        var previewImg: JsonElement? = null,
        var previewVideo: JsonElement? = null,
        @ColumnInfo(name = "lastModifyingUser") var creator: String? = "",
        var totalLikes: Int = 0,
        var totalViews: Int = 0,
        var totalShares: Int = 0,
        var jsonId: String? = null,
        var subTemplate: Int = 0,
        var purchase: String? = null,
        var priority: Int = 0
) : Serializable {

    /**
     * Declared in the class body, so Room skips it and the data class equals, hashCode and copy
     * ignore it.
     */
    @Ignore
    var isLiked: Boolean = false

    // Falls back to the first available size, largest first.
    fun getImageAt(size: String = "720"): String {
        return try {
            var image = ""
            if (previewImg != null && previewImg is JsonObject) {
                val obj = previewImg?.asJsonObject
                // The requested size wins unless it is missing or JSON null; otherwise 1080, 720,
                // then 480 are tried. For example, size "360" with only "480" present returns the
                // 480 entry; with no match the result is "". A non-object preview also gives "",
                // and a value that is not a primitive throws and is caught.
                image = obj?.get(size)?.takeUnless { it.isJsonNull }?.asString ?: run {
                    for (selSize in listOf("1080", "720", "480")) {
                        val imageObj = obj?.get(selSize)?.takeIf { it.isJsonNull.not() }?.asString ?: continue
                        return@run imageObj ;
                    }

                    ""
                }
            }
            image
        } catch (e: Exception) {
            Timber.w(e)
            ""
        }
    }

    // Falls back to the first available size, largest first.
    fun getVideoAt(size: String = "720"): String {
        return try {
            var video = ""
            if (previewVideo != null && previewVideo is JsonObject) {
                val obj = previewVideo?.asJsonObject
                // Same lookup and fallback as getImageAt, applied to the video object.
                video = obj?.get(size)?.takeUnless { it.isJsonNull }?.asString ?: run {
                    for (selSize in listOf("1080", "720", "480")) {
                        val videoObj = obj?.get(selSize)?.takeIf { it.isJsonNull.not() }?.asString ?: continue
                        return@run videoObj ;
                    }

                    ""
                }
            }
            video
        } catch (e: Exception) {
            Timber.w(e)
            ""
        }
    }

    fun hasLocalShareableMedia(): Boolean {
        val videoPath = getVideoAt("1080")
        val imagePath = getImageAt("1080")
        // An empty result, meaning no media, also counts as local here.
        return (videoPath.startsWith("http").not() && imagePath.startsWith("http").not())
    }

    suspend fun addToDb(user: User, parentTemplateId: String?, db: AppDatabase): TemplateNetworkModel {
        try {
            db.templateDao().insert(this)

            // jsonId must be non-null; a null throws and falls to the catch after the template row
            // is already inserted.
            db.templateJsonDao().insert(TemplateJson(jsonId!!, null))

            // Each call makes a new tag unique to this template: the user uid, "_template_" and a
            // random string.
            val tagId = user.uid + "_" + "template_" + randomSimpleString()
            db.tagDao().insert(Tag(tagId))

            // The parent's joins are inherited; with no parent id the list is empty.
            val oldJoins = parentTemplateId?.let { db.templateTagJoinDao().getJoin(it) } ?: emptyList()

            // Every new template gets the user's "_my_template" tag and its own tag, plus parent
            // tags without special tags.
            val newJoin = mutableListOf(TemplateTagJoin(id, user.uid + "_my_template"), TemplateTagJoin(id, tagId))
            oldJoins.forEach { join ->
                if (join.containsSpecialTags().not()) {
                    newJoin.add(TemplateTagJoin(this.id, join.tagId))
                }
            }

            db.templateTagJoinDao().insert(*newJoin.toTypedArray())

            // The tags are read back after the inserts so the model reflects what the database
            // holds.
            val tagsForTemplate = (db.templateTagJoinDao().getTagsForTemplate(id) ?: emptyList()).toMutableList()

            return TemplateNetworkModel(this, null, tagsForTemplate)
        } catch (e: Exception) {
            Timber.e(e)
        }
        // On any failure the model carries only the template, with no tags.
        return TemplateNetworkModel(this)
    }

    fun addTagToJoin(db: AppDatabase, tagId: String) {
        // Fire-and-forget: the insert may not have run when this returns, and errors are not
        // caught here.
        GlobalScope.launch(Dispatchers.IO) {
            db.templateTagJoinDao().insert(TemplateTagJoin(id, tagId))
        }
    }

    fun saveToDb(quaremexApplication: QuaremexApplication) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Failures are reported through the application logger, not rethrown.
                quaremexApplication.appDatabase.templateDao().insert(this@Template)
            } catch (e: Exception) {
                quaremexApplication.logger.e(e)
            }
        }
    }

    fun getVideoFileName(assetResolution: String): String {
        val videoPath = this.getVideoAt(assetResolution)
        // The name changes whenever the resolved video path changes. Because hashCode can be
        // negative, id "abc" may give a name like "abc_-123".
        return id + "_" + videoPath.hashCode().toString()
    }

    fun updatePreviewImage(path: String) {
        try {
            // A null or non-object preview makes this cast throw, and the preview is left
            // unchanged. Otherwise every size key gets the same path, so all sizes then resolve to
            // it.
            val newImg = previewImg as JsonObject
            newImg.apply {
                val keySet = newImg.keySet()
                for (key in keySet) {
                    newImg.addProperty(key, path)
                }
            }

            previewImg = newImg
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    fun updatePreviewVideo(path: String) {
        try {
            // Same as updatePreviewImage: every size key of the video object is set to the same
            // path.
            val newVid = previewVideo as JsonObject
            newVid.apply {
                val keySet = newVid.keySet()
                for (key in keySet) {
                    newVid.addProperty(key, path)
                }
            }

            previewVideo = newVid
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    fun isSelfCreator(creatorId: String): Boolean {
        return this.creator == creatorId
    }

    fun getLocalBaseAssetsPath(): String {
        val parentDirPath = DynamicViewProject.QUAREMEX_PROJECT_BASE_PATH + id + "/"
        val parentAssetDir = File(parentDirPath)
        if (parentAssetDir.exists().not()) {
            // Calling this creates the directory as a side effect.
            parentAssetDir.mkdirs()
        }
        return parentAssetDir.absolutePath
    }

    fun copyAssets(template : Template) {
        try {
            val parentDirPath = this.getLocalBaseAssetsPath()
            val sourceDirPath = template.getLocalBaseAssetsPath()
            val sourceProjectDir = File(sourceDirPath)
            val destDir = File(parentDirPath)
            if (sourceProjectDir.exists() && sourceProjectDir.isDirectory) {
                // With overwrite false, a file that already exists at the destination raises an
                // error that onError skips, so existing files are kept.
                sourceProjectDir.copyRecursively(destDir, false, onError = {f : File, e: IOException ->
                    Timber.w(e, f.absolutePath);
                    OnErrorAction.SKIP
                } )
            }
        }catch (e : Exception) {
            Timber.w(e)
        }
    }

    suspend fun getModel(db: AppDatabase): TemplateNetworkModel {
        // Builds the same model that addToDb returns, from the tags currently stored.
        val tagsForTemplate = (db.templateTagJoinDao().getTagsForTemplate(id) ?: emptyList()).toMutableList()
        return TemplateNetworkModel(this, null, tagsForTemplate)
    }

    /**
     * Returns the sku for the given skuVariant from the "android" object of the purchase JSON.
     *
     * If the variant is not present returns default. If default is not present returns null
     */
    fun getSku(skuVariant: String = "default"): String? {
        return try {
            if (purchase.isNullOrEmpty()) {
                return null
            }
            // Expects {"android": {...}}. With {"android":{"default":"sku_a"}}, variant "pro"
            // returns "sku_a". A missing "android" object or invalid JSON yields null.
            JSONObject(purchase as String).optJSONObject("android")?.let {
                it.optString(skuVariant, it.optString("default", null))
            }
        } catch (e: Exception) {
            Timber.w(e)
            null
        }
    }

    /**
     * The text before the first underscore, so "abc_123" gives "abc", and an id without "_" is
     * returned whole.
     */
    val baseTemplateId: String
        get() = id.split("_").getOrElse(0) { id }

    /**
     * Generates the Sku for Templates based on its name and the last three characters of its base id
     */
    fun generateSku(): String? {
        name ?: return null

        val basePrefix = baseTemplateId
        // For name " My Card " and id "base123_x", this gives "my_card", and the result is
        // "my_card_123_" with a trailing underscore.
        val namePrefix = name!!.toLowerCase().trim().replace(" ", "_")

        val str = StringBuilder(namePrefix)
                .append("_")
                .append(basePrefix.takeLast(3))
                .append("_")
        return str.toString()
    }
}
