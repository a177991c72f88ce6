/*
 * Parses template records out of Gson JSON and wraps each Template with its tags, then derives
 * flags, SKUs, display text and a per-user copy from that data. Every tag check goes through
 * containsTagId, which searches the three tag collections. fork builds a new Template for a user,
 * copies the assets and stores it through addToDb. The SuperItem overrides let a list adapter
 * match rows by template id and compare their contents by data-class equality.
 */
package app.quaremex.androidbase1.network.models

import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.utils.randomSimpleString
import app.quaremex.androidbase1.utils.toCaptalizeAndSpace
import app.quaremex.androidbase1.utils.NumberUtils
import app.quaremex.androidbase1.utils.superadapterconfig.GenericItemProperties

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ravindrabarthwal.superadaptercore.item.SuperItem
import com.ravindrabarthwal.superadaptercore.item.SuperItemProperties

import java.util.Locale

import timber.log.Timber

/**
 * `tag` holds the DataOrder entries parsed from JSON, while tagList and tagJoin start empty unless
 * a caller passes them in. containsTagId reads all three.
 */
data class TemplateNetworkModel(
        val template: Template,
        val tag: List<DataOrder>? = null,
        val tagList: MutableList<Tag> = mutableListOf(),
        val tagJoin: MutableList<TemplateTagJoin> = mutableListOf()
) : SuperItem {

    companion object {

        private const val ID = "id"
        private const val TAG = "tags"
        private const val TEMPLATE_JSON = "templateJson"

        /**
         * A null array gives an empty list. Each element must be a JSON object, and nothing here
         * catches a failure thrown by extractTemplate.
         */
        fun fromJsonArray(
                array: JsonArray?,
                gson: Gson = Gson(),
                subTemplate: Int = 0
        ): List<TemplateNetworkModel> {
            val list = mutableListOf<TemplateNetworkModel>()
            array?.forEach {
                val obj = it.asJsonObject

                list.add(extractTemplate(obj, gson, subTemplate))
            }
            return list
        }

        /**
         * Expects the path template.templateJson.id. If any step is missing or Gson fails to map,
         * the exception is logged as a warning and null is returned.
         */
        fun fromObj(body: JsonObject, gson: Gson, subTemplate: Int = 0): TemplateNetworkModel? {
            return try {
                val template = body.getAsJsonObject("template")
                val templateJson = template.getAsJsonObject(TEMPLATE_JSON)
                val id = templateJson.get(ID).asString

                val tagList = mutableListOf<DataOrder>()

                val tagArray = template.getAsJsonArray(TAG)
                tagArray?.forEach {
                    val order = gson.fromJson(it, DataOrder::class.java)
                    tagList.add(order)
                }

                // The purchase element is taken out before Gson maps the template, so Gson does
                // not bind it. Template.purchase then receives its JSON text instead, or null when
                // it was absent.
                val purchaseObj = template["purchase"]
                template.remove("purchase")

                val templateData = gson.fromJson(template, Template::class.java)
                templateData.purchase = purchaseObj?.toString()
                templateData.jsonId = id
                templateData.subTemplate = subTemplate

                TemplateNetworkModel(
                        templateData,
                        tagList
                )
            } catch (e: Exception) {
                Timber.w(e)
                null
            }
        }

        fun default(): TemplateNetworkModel {
            return TemplateNetworkModel(Template(id = ""))
        }


        /**
         * In the list format, templateJson is an array, and jsonId comes from its first element.
         * An empty array leaves jsonId null. Unlike fromObj, the purchase element is not split off
         * here.
         */
        private fun extractTemplate(obj: JsonObject, gson: Gson, subTemplate: Int): TemplateNetworkModel {

            val templateJsonArr = obj.getAsJsonArray(TEMPLATE_JSON)

            var jsonId: String? = null
            if (templateJsonArr.size() > 0) {
                val templateJson = templateJsonArr.first()
                jsonId = templateJson.asJsonObject.get(ID).asString
            }

            val tagList = mutableListOf<DataOrder>()
            val tagArray = obj.getAsJsonArray(TAG)
            tagArray?.forEach {
                val order = gson.fromJson(it, DataOrder::class.java)
                tagList.add(order)
            }

            val templateData = gson.fromJson(obj, Template::class.java)
            templateData.jsonId = jsonId
            templateData.subTemplate = subTemplate

            return TemplateNetworkModel(
                    templateData,
                    tagList
            )
        }
    }


    /**
     * Fixed tag ids. The is* properties below test for them through containsTagId.
     */
    enum class SpecialTag(val id: String) {
        Premium("5d3423ba224c853c7659de79"),
        Debug("5d36200ac4fb89614638d4bd"),
        Post("5d362049c4fb89614638d4bf"),
        Archive("5dfceb5054d8d717a6b82282"),
        SubTemplate("5d2db42a83ed63101e37df62"),
        Hidden("5e4faf57ed1e1811852dcb1e"),
        NoAndroid("5e57bdc65ba75f117e11a8e8")
    }


    override fun itemProperties(): SuperItemProperties {
        return GenericItemProperties.TEMPLATE
    }

    /**
     * Searches tagList first, then tagJoin (by tagId), then tag, and returns on the first match.
     * It is false when all three are empty or none match.
     */
    fun containsTagId(tagId: String): Boolean {
        tagList.forEach {
            if (it.id == tagId) {
                return true
            }
        }

        tagJoin.forEach {
            if (it.tagId == tagId) {
                return true
            }
        }

        tag?.forEach {
            if (it.id == tagId) {
                return true
            }
        }

        return false
    }

    val isPaid: Boolean
        get() = containsTagId(SpecialTag.Premium.id)

    val isPost: Boolean
        get() = containsTagId(SpecialTag.Post.id)

    val isDebug: Boolean
        get() = containsTagId(SpecialTag.Debug.id)

    /**
     * The template's own SKU for the variant wins. Only when it is null does the generated SKU get
     * a suffix, and that suffix follows isPaid.
     */
    fun getSku(skuVariant: String): String? {
        val templateSku = template.getSku(skuVariant)
        templateSku?.let {
            return it
        }

        // Fall back to a generated SKU with a suffix depending on whether the template is paid
        val generatedSku = template.generateSku() ?: return null
        return if (isPaid) {
            "${generatedSku}premium_template_sku"
        } else {
            "${generatedSku}remove_watermark_sku"
        }
    }

    val isArchive: Boolean
        get() = containsTagId(SpecialTag.Archive.id)

    val isHidden: Boolean
        get() = containsTagId(SpecialTag.Hidden.id)

    val isNoAndroid: Boolean
        get() = containsTagId(SpecialTag.NoAndroid.id)

    val isSubTemplate: Boolean
        get() = containsTagId(SpecialTag.SubTemplate.id)

    /**
     * Square for posts or for sub-templates (subTemplate == 1). Everything else is 9:16.
     */
    val ratio: String
        get() = if (isPost || template.subTemplate == 1) {
            "1:1"
        } else {
            "9:16"
        }

    /**
     * Splits on underscores, lowercases each part and capitalizes its first letter. For example,
     * "HAPPY_new_year" becomes "Happy New Year", and a null name gives "".
     */
    val templateName: String
        get() {

            val split = template.name?.split("_") ?: listOf("")

            return split.joinToString(" ") {
                normalizeName(it)
            }
        }

    private fun normalizeName(name: String): String = name.toLowerCase(Locale.getDefault()).capitalize()

    /**
     * Reads only tagList, in order, and stops once max names are collected. It skips tags named
     * like the template, the Debug tag, null names and names containing "null" in any case. With
     * max 2 and tags [Debug, "love", "fun", "art"], it yields the converted forms of "love" and
     * "fun".
     */
    fun getTopTags(max: Int): List<String> {

        if (tagList.isEmpty()) {
            return listOf()
        }

        val list = mutableListOf<String>()
        tagList.forEach { tag ->
            if (list.size >= max) {
                return@getTopTags list
            }
            if (tag.name != template.name && tag.id != SpecialTag.Debug.id && tag.name != null && tag.name?.contains("null", true) == false) {
                list.add(tag.name!!.toCaptalizeAndSpace())
            }
        }
        return list
    }

    /**
     * The share count appears only above 100 shares. With two tags "Love" and "Fun" and 1500
     * shares, the result is "Love · Fun · " followed by the NumberUtils-formatted count and "
     * shares".
     */
    val templateDescription: String
        get() {

            val sharesCount = if (template.totalShares > 100) {
                "${NumberUtils.format(template.totalShares.toDouble())} shares"
            } else {
                ""
            }

            val topTags = getTopTags(2)

            if (topTags.isEmpty()) {
                return sharesCount
            }

            return topTags.joinToString(separator = " · ", postfix = " · ") + sharesCount
        }

    /**
     * The new ids join the source id, the user id and a random string with underscores, so
     * repeated forks get distinct ids. The preview media are deep-copied, so the fork does not
     * share those objects with the source. The name is fixed to "My project".
     */
    suspend fun fork(user: User, db: AppDatabase): TemplateNetworkModel {

        val templateId = String.format("%s_%s_%s", template.id, user.id, randomSimpleString())
        val jsonId = String.format("%s_%s_%s", template.jsonId, user.id, randomSimpleString())

        val now = System.currentTimeMillis()

        val newTemplate = Template(
                id = templateId,
                createdAt = now,
                updatedAt = now,
                name = "My project",
                previewImg = template.previewImg?.deepCopy(),
                previewVideo = template.previewVideo?.deepCopy(),
                creator = user.id,
                jsonId = jsonId,
                subTemplate = template.subTemplate
        )

        newTemplate.copyAssets(template)

        return newTemplate.addToDb(user, template.id, db)
    }

    /**
     * Does nothing when the user already owns the template. Otherwise it reassigns the creator and
     * adds a "<uid>_my_template" tag join, a suffix that TemplateTagJoin.containsSpecialTags
     * recognises.
     */
    fun updateIfTemplateCreatorChanged(user: User, db: AppDatabase) {

        if (template.creator == user.id) {
            return
        }

        template.creator = user.id
        template.addTagToJoin(db, user.uid + "_my_template")
    }

    /**
     * isSame matches rows by template id alone. hasSameContents compares all four properties
     * through data-class equality.
     */
    override fun hasSameContents(newItem: SuperItem): Boolean {
        return newItem is TemplateNetworkModel && this == newItem
    }

    override fun isSame(newItem: SuperItem): Boolean {
        return newItem is TemplateNetworkModel && template.id == newItem.template.id
    }

    override fun spanCount(): Int {
        return 1
    }

}
