package app.quaremex.androidbase1

import androidx.lifecycle.MutableLiveData
import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.templateOrTagSortingParams
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(
    private val quaremexApp: QuaremexApp,
    private val db: AppDatabase,
    private val tagsLiveData: MutableLiveData<List<Tag>>
) {

    private suspend fun fetchTagsById(ids: List<String>): List<Tag>? {
        // Fetched tags are written to the db before they are returned. The result is null when
        // networkRepository() or getTags yields null.
        return networkRepository()?.getTags(ids)?.let { networkTags ->
            db.tagDao().insert(*networkTags.toTypedArray())
            networkTags
        }?.ifEmpty { emptyList() }
    }

    suspend fun getTags(postValue: Boolean = false): List<Tag> =
        (db.tagDao().getTags() ?: emptyList()).also { cachedDbTags ->
            if (cachedDbTags.isNotEmpty()) {
                if (postValue) {
                    tagsLiveData.postValue(cachedDbTags)
                }
            } else {
                fetchTags().also { networkTags ->
                    if (postValue) {
                        tagsLiveData.postValue(networkTags)
                    }
                }
            }
        }

    suspend fun getTagsByOrder(order: List<DataOrder>) {
        val idOrder = order.map { it.id }
        val cachedDbTags = db.tagDao().getTags(idOrder) ?: emptyList()
        when {
            // if not cached tags
            cachedDbTags.isEmpty() -> fetchTags()?.filter { idOrder.contains(it.id) }
            .let { fetchedNetworkTags ->
                tagsLiveData.postValue(sortTags(idOrder, fetchedNetworkTags))
            }

            cachedDbTags.size != idOrder.size -> {
                val dbTagIds = cachedDbTags.map { it.id }
                // Ids in the order that have no cached row. They are fetched together with cached
                // tags whose updatedAt differs.
                val notCachedTags = idOrder - dbTagIds
                val tagsToUpdate = tagsToUpdate(cachedDbTags, idOrder, order)
                val idsToFetch = notCachedTags + tagsToUpdate
                cachedDbTags.refetchTags(idsToFetch)
                .let { tags ->
                    tagsLiveData.postValue(sortTags(idOrder, tags))
                }
            }
            // fetch only non updated tags
            else -> tagsToUpdate(cachedDbTags, idOrder, order).let { tagsToUpdate ->
                if (tagsToUpdate.isEmpty()) {
                    tagsLiveData.postValue(sortTags(idOrder, cachedDbTags))
                    return
                }
                cachedDbTags.refetchTags(tagsToUpdate).let { tags ->
                    tagsLiveData.postValue(sortTags(idOrder, tags))
                }
            }
        }
    }

    private fun sortTags(idOrder: List<String>, tags: List<Tag>?): List<Tag>? {
        val indices = idOrder.withIndex().associate { it.value to it.index }
        val sortingParams = quaremexApp.templateOrTagSortingParams(
            QuaremexConfiguration.Server.TagSortingParams, listOf(2, 3)
        )
        val staticPos = sortingParams[0]
        val endPos = sortingParams[1]
        val differencePos = endPos - staticPos
        // Ids missing from idOrder map to null and sort first. Collections.shuffle calls
        // nextInt(i) for i from size down to 2 and swaps position i-1 with the result, so the
        // overridden nextInt decides every swap.
        return tags?.sortedBy { indices[it.id] }?.shuffled(object : Random() {
            // Swaps only inside the configured position window; other positions stay in place
            override fun nextInt(bound: Int): Int {
                // bound - 1 is the position being swapped. With params [2, 3], position 3 swaps
                // with 2 or 3 and position 2 stays, so only the tags at 2 and 3 may trade places.
                val index = bound - 1
                return if (index in staticPos..endPos) {
                    staticPos + super.nextInt(minOf(differencePos, index - staticPos) + 1)
                } else {
                    index
                }
            }
        })
    }

    private fun tagsToUpdate(
        cachedDbTags: List<Tag>,
        idOrder: List<String>,
        idOrderList: List<DataOrder>
    ): List<String> =
        mutableListOf<String>().apply {
            cachedDbTags.forEach { cachedTag ->
                val idOrderUpdated = idOrderList[idOrder.indexOf(cachedTag.id)].updatedAt
                if (idOrderUpdated != cachedTag.updatedAt) add(cachedTag.id)
            }
        }


    /**
     * Cached tags whose ids are refetched are replaced by the fetched ones, which are appended at
     * the end. If the fetch returns null, those tags are dropped. Callers restore the order with
     * sortTags.
     */
    private suspend fun List<Tag>.refetchTags(idsToFetch: List<String>): MutableList<Tag> =
        fetchTagsById(idsToFetch).let { fetchedTags ->
            val mutableTags: MutableList<Tag> = mutableListOf()
            forEach {
                if (idsToFetch.contains(it.id).not()) mutableTags.add(it)
            }
            mutableTags.apply {
                fetchedTags?.let { addAll(it) }
            }
        }

    private suspend fun cacheTemplatesToDb(templateModels: List<TemplateNetworkModel>?) =
        withContext(Dispatchers.Default) {
            val templateList: MutableList<Template> = mutableListOf()
            val templateTagJoinList: MutableList<TemplateTagJoin> = mutableListOf()
            templateModels?.let { nonNullNetworkTemplate ->
                nonNullNetworkTemplate.forEach { nonNullTemplateItem ->
                    templateList.add(nonNullTemplateItem.template)
                    nonNullTemplateItem.tag?.forEach { nullableTemplate ->
                        templateTagJoinList.add(
                            TemplateTagJoin(
                                templateId = nonNullTemplateItem.template.id,
                                tagId = nullableTemplate.id
                            )
                        )
                    }
                }
            }
            // A null templateModels inserts empty arrays. Each template gets one join row per tag,
            // and a null tag list adds none.
            db.templateDao().insert(*templateList.toTypedArray())
            db.templateTagJoinDao().insert(*templateTagJoinList.toTypedArray())
        }
}
