package app.quaremex.androidbase1

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.templateOrTagSortingParams
import java.util.Random

class AppRepository (context: Context) {

    internal val quaremexApp : QuaremexApp = activeInstance
    private val db: AppDatabase = getAppDatabase(context)
    private val filteredTemplateLiveData = MutableLiveData<List<TemplateNetworkModel>>()

    
    
    internal suspend fun sortTemplates(
        ids : List<String>,
        templateList : List<TemplateNetworkModel>,
        liveData : MutableLiveData<List<TemplateNetworkModel>>? = null,
        subTemplate : Int,
        shouldFilterHidden : Boolean
    ) : List<TemplateNetworkModel> {
        // order templates by the order of the idlist
        val indexList = ids.withIndex().associate { (index, value) -> value to index }
        // Stable sort. Templates whose id is not in ids map to null, which sorts ahead of every
        // indexed one.
        val sortedTemplates = templateList.sortedBy {
            indexList[it.template.id]
        }
        val userId = quaremexApp.userLiveData.value?.id
        // Without a signed-in user, no template is marked liked.
        val templateTagJoinOfUser =
            if (userId != null) getLikedTemplatesJoin()
            else emptyList()
        val templateIdsLikedByUser = templateTagJoinOfUser.map { it.templateId }
        val templateTagJoin = db.templateTagJoinDao().getAll() ?: emptyList()
        val tagList = db.tagDao().getTags() ?: emptyList()
        val templatesToRemove = mutableListOf<TemplateNetworkModel>()
        val filterTemplates = quaremexApp.shouldFilterTemplates()

        sortedTemplates.forEach { template ->
            val templateIdJoin = templateTagJoin.filter {
                it.templateId == template.template.id
            }
            val tagListOfTemplate = tagList.filter { tag ->
                templateIdJoin.any { join ->
                    join.tagId == tag.id
                }
            }
            // Tags and joins are appended to whatever the model already holds.
            template.tagList.addAll(tagListOfTemplate)
            template.tagJoin.addAll(templateIdJoin)
            template.template.liked = templateIdsLikedByUser.contains(template.template.id)

            // filter the list of templates
            if (subTemplate == 0 && template.isSubTemplate) {
                templatesToRemove.add(template)
            }
            if (template.isArchive || template.isNoAndroid || (shouldFilterHidden && template.isHidden)) {
                templatesToRemove.add(template)
            }
            if (filterTemplates && (
                template.template.getImageAt().isEmpty() ||
                template.isDebug ||
                template.template.totalLikes < quaremexApp.minimumNumberOfLikesToFilter)
            ) {
                templatesToRemove.add(template)
            }
        }

        // shuffle the first elements of the list
        val sortingParams = templateOrTagSortingParams(
            quaremexApp, QuaremexConfiguration.Server.TemplateSortingParams, listOf(3, 5))
        val shuffleFirst = sortingParams[0]
        val shuffleAll = sortingParams[1]
        // The matching expression in the Random below reduces to shuffleAll, and shuffleFirst
        // cancels out. Collections.shuffle swaps index bound-1 with nextInt(bound), so returning
        // bound-1 makes that swap a no-op. With the fallback [3, 5] and 8 templates, indices 5 to
        // 7 stay in like order and only the first 5 are shuffled.
        val result = sortedTemplates.minus(templatesToRemove)
            .sortedByDescending {
                it.template.totalLikes
            }.shuffled(
                object : Random() {
                    // positions past the shuffle range keep their place
                    override fun nextInt(bound: Int): Int =
                        if (bound > shuffleAll - shuffleFirst + shuffleFirst) bound - 1
                        else super.nextInt(bound)
                }
            ).toMutableList()


        //Check if it is a dynamic Link : Must be a mutable list
        val ddnPreference = UserPreference.DynamicLinkTemplateId.getValue(quaremexApp.applicationContext, "") as String
        // The linked template is moved to the front only if it is in ids and survived the
        // filtering above.
        if (ddnPreference.isNotEmpty() && ids.contains(ddnPreference)) {
            val templateToBringFront = result.firstOrNull { it.template.id == ddnPreference }
            templateToBringFront?.let {
                result.remove(it)
                result.add(0, templateToBringFront)
            }
        }

        // postValue allows a call off the main thread. The same list is also returned.
        liveData?.postValue(result)
        return result
    }

    // templates whose order entry changed and that were last updated longer ago than MIN_TEMPLATE_UPDATE_MILLIS need to be fetched again
    private fun templatesToUpdate(templateList: List<Template>, idList: List<String>, dataOrderList: List<DataOrder>): List<String> {
        val templateToUpdate = mutableListOf<String>()
        templateList.forEach { template ->
            val index = idList.indexOf(template.id)
            // Assumes dataOrderList is parallel to idList and every template id is in idList. A
            // missing id gives index -1 and throws.
            val dataOrder = dataOrderList[index]
            if (dataOrder.updatedAt != template.updatedAt
                && template.updatedAt < System.currentTimeMillis() - MIN_TEMPLATE_UPDATE_MILLIS) {
                templateToUpdate.add(template.id)
            }
        }
        return templateToUpdate
    }

    internal suspend fun refetchTemplates(
        templateList: List<Template>,
        idsToFetch: List<String>,
        subTemplate: Int = 0
    ): List<TemplateNetworkModel> {
        // The result keeps the unfetched templates in their original order, with the fetched ones
        // appended after them.
        val fetchedTemplates = fetchTemplatesById(idsToFetch, subTemplate)
        val newList = mutableListOf<TemplateNetworkModel>()
        templateList.forEach { template ->
            if (!idsToFetch.contains(template.id)) {
                newList.add(TemplateNetworkModel(template))
            }
        }
        newList.addAll(fetchedTemplates)
        return newList
    }

    internal suspend fun getTemplatesByTag(tag: Any) {
        val tagId = if (tag is Tag) tag.id else tag.toString() // accepts a Tag object or any value whose string form is the tag id

        val templateList = db.templateTagJoinDao().getTemplatesForTag(tagId)
        val templateListNetwork = mutableListOf<TemplateNetworkModel>()
        templateList.forEach { template ->
            templateListNetwork.add(TemplateNetworkModel(template))
        }
        filteredTemplateLiveData.postValue(templateListNetwork)
    }
    
    companion object {
        /**
         * 300000 ms is 5 minutes.
         */
        private val MIN_TEMPLATE_UPDATE_MILLIS: Int = lazy { 300_000 }.value
    }
}
