/*
 * Coordinates the Room database, a JSON file cache, the network repository and a set of LiveData
 * streams that the UI observes. Tag and template order lists pair each id with an update time.
 * These lists come from the cache, from the network or from ids already in the database, and they
 * decide which rows are read locally and which are fetched again by id. Fetched rows are stored,
 * and the result is filtered, sorted, partly shuffled and posted. User-changing calls such as
 * login, purchases, promos and referrals write the returned user to the database before handing it
 * to quaremexApp. A stored preference flag records whether the initial bulk load filled the
 * database, and loadAppOrder repeats that load until both templates and tags arrive non-empty.
 */
package app.quaremex.androidbase1

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.database.dao.TemplateDao
import app.quaremex.androidbase1.network.NetworkRepository
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.ResponseWrapper
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateJson
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.utils.CacheHelper
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.templateOrTagSortingParams
import com.android.billingclient.api.Purchase
import java.nio.channels.UnresolvedAddressException
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.reflect.KSuspendFunction0
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app repository performs the app's data actions (database and backend) off the ui thread.
 */
class AppRepository(internal val quaremexApp: QuaremexApp, private val db: AppDatabase) {
    /**
     * The result is nullable, so every caller chains with ?. and skips its network step, getting
     * null back, whenever getInstance gives no repository. login, init, reInitBackend and
     * initializeDatabaseContents use getInstanceRaw instead and do not take that null path.
     */
    private suspend fun networkRepository(): NetworkRepository? =
        NetworkRepository.getInstance(quaremexApp, quaremexApp.gson)

    var selectedTemplate: TemplateNetworkModel? = null
    /**
     * Receives the results of getTemplatesByTagIds and getTemplatesByTag.
     */
    val filteredTemplateLiveData = MutableLiveData<List<TemplateNetworkModel>>()
    val selectedTagLiveData = MutableLiveData<Tag?>()
    /**
     * Posted by getTemplatesByOrder and by an unlike or like made outside the main screen in
     * logTemplateLikedUnliked. The latter reads its current value to build the new list.
     */
    val templatesLiveData = MutableLiveData<List<TemplateNetworkModel>>()
    /**
     * Posted only by getTags(postValue = true) and by getTagsByOrder.
     */
    val tagsLiveData = MutableLiveData<List<Tag>>()
    val errorLiveData = MediatorLiveData<String>()
    /**
     * Filled by getOrderCache from the file cache or database ids, then by getTemplatesOrder with
     * the server order. Observers can therefore see two values for one load.
     */
    val templateOrder = MutableLiveData<List<DataOrder>>()
    val tagsOrder = MutableLiveData<List<DataOrder>>()
    val templateJson = MutableLiveData<TemplateJson>()
    /**
     * Only getJsonById with isSubTemplate = true posts here, so sub-template and main template
     * JSON never overwrite each other.
     */
    val subTemplateJson = MutableLiveData<TemplateJson>()
    val subTemplatesLiveData = MutableLiveData<List<TemplateNetworkModel>>()
    /**
     * An UnresolvedAddressException becomes a user-visible message. postValue is used because the
     * handler can run on any thread. Every other exception is only logged.
     */
    val coroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
        when (exception) {
            is UnresolvedAddressException -> {
                errorLiveData.postValue("Please check your internet connection")
            }
            else -> {
                Log.e(TAG, "Coroutine exception handler: ", exception)
            }
        }
    }

    /**
     * MediatorLiveData forwards the network layer's errors only while errorLiveData has an active
     * observer. Those errors pass through ErrorBodyObserver, which also receives this repository.
     */
    init {
        // Forward errors reported by the network layer
        NetworkRepository.getInstanceRaw(quaremexApp, quaremexApp.gson).let { repository ->
            errorLiveData.addSource(repository.errorLiveData, ErrorBodyObserver(repository, this))
        }
    }

    /**
     * A non-null user is stored in the database and pushed to quaremexApp before it is returned. A
     * null login result skips both and returns null.
     */
    suspend fun login(uid: String): User? =
        NetworkRepository.getInstanceRaw(quaremexApp, quaremexApp.gson).login(uid)?.let { user ->
            db.userDao().insert(user)
            quaremexApp.updateUser(user)
            user
        }

    suspend fun updateUser(user: User) {
        networkRepository()?.updateUser(user)
    }

    /**
     * withContext returns only after both coroutines launched by loadAppOrder finish, because its
     * scope waits for its children. The whole order load therefore runs on Dispatchers.IO.
     */
    suspend fun getAppOrder() {
        withContext(Dispatchers.IO) {
            loadAppOrder()
        }
    }

    /**
     * The bulk database load runs to completion before either order coroutine starts, so the
     * database-id fallback in getOrderCache sees its rows. Tags and templates then load in
     * parallel. The returned Job covers only the template part.
     */
    private suspend fun CoroutineScope.loadAppOrder(): Job {
        if (!(UserPreference.DBContentInitialized.getValue(quaremexApp.applicationContext, false) as Boolean)) {
            initializeDatabaseContents()
        }
        launch {
            // The cached tag order, or one built from database ids, is posted at once so the UI
            // can render before any network reply.
            val tagCacheValid = getOrderCache(
                    "tag_order",
                    true,
                    tagsOrder,
                    ::fetchTagsIdsFromDb
            )
            // A missing or expired cache entry triggers a server fetch. That fetch rewrites the
            // cache and posts tagsOrder a second time.
            if (!tagCacheValid) {
                quaremexApp.logger.v("Quaremex Tag Cache miss/expired")
                getTagsOrder(true)
            }

        }
        return launch {
            // Same pattern as the tag part, but using template ids read from the database at
            // priority 0.
            val templateCacheValid = getOrderCache(
                    "template_order",
                    true,
                    templateOrder,
                    ::fetchTemplatesIdsFromDb
            )
            if (!templateCacheValid) {
                quaremexApp.logger.v("Quaremex Template Cache miss/expired")
                getTemplatesOrder(true)
            }
        }
    }

    // Posts the cached order (or the result of onCacheMiss) and returns whether a valid cache entry exists
    private suspend fun getOrderCache(key: String, postValue: Boolean = true,
                              liveData: MutableLiveData<List<DataOrder>>,
                              onCacheMiss : KSuspendFunction0<List<DataOrder>>) = kotlin.run {
        // The default ResponseWrapper(null) makes response null whenever no usable cache entry
        // exists.
        val response = CacheHelper.readFromCacheJson(quaremexApp, key, ResponseWrapper(null),
            ResponseWrapper::class.java, quaremexApp.gson).response
        if(postValue) {
            if (response == null) {
                // On a miss the order comes from ids already in the database, so there is still
                // something to show offline.
                liveData.postValue(onCacheMiss())
            } else {
                liveData.postValue(response)
            }
        }
        // A present but expired entry is still posted, yet false is returned so the caller
        // refreshes from the network. A missing entry also returns false.
        response != null && !CacheHelper.isExpired(quaremexApp, key)
    }

    /**
     * Returns null without touching the cache when no repository is available or the server gives
     * null. postValue = false only skips the LiveData update.
     */
    private suspend fun getTagsOrder(postValue: Boolean = true): List<DataOrder>? =
        networkRepository()?.getTagsOrder()?.also {
            CacheHelper.writeToCacheJson(quaremexApp, "tag_order", ResponseWrapper(it), quaremexApp.gson)
            if(postValue)tagsOrder.postValue(it)
        }

    /**
     * Fetches the full tag list rather than selected ids, and stores all of it in the database
     * before returning it.
     */
    private suspend fun fetchTags() =
        networkRepository()?.getTags()?.also { network ->
            db.tagDao().insert(*network.toTypedArray())
        }

    /**
     * Fetched tags are inserted before being returned, so a later getTagsByOrder can find them
     * locally.
     */
    private suspend fun fetchTagsById(ids: List<String>): List<Tag>? {
        return networkRepository()?.getTags(ids)?.let { networkTags ->
            db.tagDao().insert(*networkTags.toTypedArray())
            networkTags
        }?.ifEmpty { emptyList() }
    }

    /**
     * The database is authoritative whenever it holds any tag. The network is asked only when the
     * tag table is empty, and those tags are stored by fetchTags.
     */
    suspend fun getTags(postValue: Boolean = false): List<Tag> =
        (db.tagDao().getTags() ?: emptyList()).let { cachedDbTags ->
            if (cachedDbTags.isNotEmpty()) {
                if (postValue) {
                    tagsLiveData.postValue(cachedDbTags)
                }
                cachedDbTags
            } else {
                (fetchTags() ?: emptyList()).also { networkTags ->
                    if (postValue) {
                        tagsLiveData.postValue(networkTags)
                    }
                }
            }
        }

    /**
     * Three cases follow. No requested tag is cached, some are missing, or all are cached but some
     * may be stale. Each case ends by posting tags in the order's sequence through sortTags.
     */
    suspend fun getTagsByOrder(order: List<DataOrder>) {
        val idOrder = order.map { it.id }
        val cachedDbTags = db.tagDao().getTags(idOrder) ?: emptyList()
        // In the first case the whole tag list is downloaded and narrowed to the requested ids. If
        // fetchTags returns null, the filter yields null and null is posted.
        when {
            // if not cached tags
            cachedDbTags.isEmpty() -> fetchTags()?.filter { idOrder.contains(it.id) }
            .let { fetchedNetworkTags ->
                tagsLiveData.postValue(sortTags(idOrder, fetchedNetworkTags))
            }

            // For example, with order [t1, t2, t3] and cached rows t1 and t3, where t3's updatedAt
            // differs from its order entry, idsToFetch becomes [t2, t3].
            cachedDbTags.size != idOrder.size -> {
                val dbTagIds = cachedDbTags.map { it.id }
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
                    // Returning here skips the network entirely when every cached tag matches the
                    // order's updatedAt.
                    return
                }
                cachedDbTags.refetchTags(tagsToUpdate).let { tags ->
                    tagsLiveData.postValue(sortTags(idOrder, tags))
                }
            }
        }
    }

    /**
     * Restores the order's sequence, then applies a partial shuffle limited to the window given by
     * the two server sorting params.
     */
    private fun sortTags(idOrder: List<String>, tags: List<Tag>?): List<Tag>? {
        // Maps each id to its position. Tags whose id is absent get a null key, and sortedBy
        // places null keys first.
        val indices = idOrder.withIndex().associate { it.value to it.index }
        val sortingParams = templateOrTagSortingParams(
            quaremexApp, QuaremexConfiguration.Server.TagSortingParams, listOf(2, 3)
        )
        val staticPos = sortingParams[0]
        val endPos = sortingParams[1]
        val differencePos = endPos - staticPos
        // Collections.shuffle, which shuffled calls, walks from the last index down and swaps
        // index bound - 1 with nextInt(bound). Returning bound - 1 therefore leaves that position
        // untouched.
        return tags?.sortedBy { indices[it.id] }?.shuffled(object : Random() {
            // Swaps only inside the configured position window; other positions stay in place
            override fun nextInt(bound: Int): Int {
                // With params 2 and 3, index 3 returns 2 or 3 and index 2 always returns 2. Only
                // the tags at positions 2 and 3 can trade places, and every other tag keeps its
                // position.
                val index = bound - 1
                return if (index in staticPos..endPos) {
                    // The upper limit never passes index, so a swap partner always lies between
                    // staticPos and the current index.
                    staticPos + super.nextInt(minOf(differencePos, index - staticPos) + 1)
                } else {
                    index
                }
            }
        })
    }

    /**
     * Returns the ids of cached tags whose updatedAt no longer matches their entry in the order.
     * Each cached tag's id must appear in idOrder, because its position there picks the matching
     * DataOrder.
     */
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
     * Keeps the receiver's tags that are not being refetched, then appends whatever fetchTagsById
     * returns. If that fetch gives null, the tags listed in idsToFetch are absent from the result.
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

    /**
     * Flattens each model into one Template row plus one TemplateTagJoin per attached tag. A null
     * or empty input still calls both inserts with empty arrays.
     */
    private suspend fun cacheTemplatesToDb(templateModels: List<TemplateNetworkModel>?) =
        withContext(Dispatchers.Default) {
            val templateList: MutableList<Template> = mutableListOf()
            val templateTagJoinList: MutableList<TemplateTagJoin> = mutableListOf()
            templateModels?.let { nonNullNetworkTemplate ->
                nonNullNetworkTemplate.forEach { nonNullTemplateItem ->
                    templateList.add(nonNullTemplateItem.template)
                    nonNullTemplateItem.tag?.forEach { tag ->
                        templateTagJoinList.add(
                            TemplateTagJoin(
                                templateId = nonNullTemplateItem.template.id,
                                tagId = tag.id
                            )
                        )
                    }
                }
            }
            db.templateDao().insert(*templateList.toTypedArray())
            db.templateTagJoinDao().insert(*templateTagJoinList.toTypedArray())
        }

    /**
     * The server's per-tag order is preferred. When it is null or empty, the local tag-to-template
     * joins answer instead. The ordered path neither posts to templatesLiveData nor drops hidden
     * templates.
     */
    suspend fun getTemplatesByTagIds(id: String) {
        val templates = networkRepository()?.getTemplatesOrderByTagIds(id)
        if (templates.isNullOrEmpty()) {
            getTemplatesByTag(id)
        } else {
            val filteredOrder = fetchTemplatesByOrder(templates, 0, null, false)
            filteredTemplateLiveData.postValue(filteredOrder)
        }
    }

    /**
     * Issues one network request per id, in sequence, and asks for the repository anew each time.
     * Ids that return null are skipped, and everything fetched is written to the database before
     * returning.
     */
    private suspend fun fetchTemplatesById(
        tagTemplatesById: List<String>,
        subTemplate: Int = 0
    ): List<TemplateNetworkModel> {
        val fetchedTemplates = mutableListOf<TemplateNetworkModel>()
        for (id in tagTemplatesById) {
            networkRepository()?.getTemplateById(id, subTemplate)?.also {
                fetchedTemplates.add(it)
            }
        }

        cacheTemplatesToDb(fetchedTemplates)
        return fetchedTemplates
    }


    /**
     * The main-list entry point, which posts to templatesLiveData and filters hidden templates.
     */
    suspend fun getTemplatesByOrder(order: List<DataOrder>) {
        fetchTemplatesByOrder(order, 0, templatesLiveData, true)
    }


    /**
     * Resolves an order into templates: database first, then the network for anything missing or
     * stale. When liveData is given, it can receive the cached result first and the refreshed one
     * afterwards. Because postValue is used, only the last value may reach observers if both
     * arrive quickly.
     */
    suspend fun fetchTemplatesByOrder(order: List<DataOrder>, subTemplate: Int = 0, liveData: MutableLiveData<List<TemplateNetworkModel>>? = null, shouldFilterHidden: Boolean): List<TemplateNetworkModel> {
        val ids = mutableListOf<String>()
        order.forEach { ids += it.id }

        val templateDao: TemplateDao = db.templateDao()
        var templateList = templateDao.getTemplates(ids, subTemplate) ?: emptyList()

        // if empty, initialize and try again
        if (templateList.isEmpty()) {
            initializeDatabaseContents()
            templateList = db.templateDao().getTemplates(ids, subTemplate) ?: emptyList()
        }

        // from cached, if non-empty
        if (templateList.isNotEmpty()) {
            // map templates to network models
            val templateModels: List<TemplateNetworkModel> = templateList.map { TemplateNetworkModel(it) }
            // sort and pass them to the liveData
            val templateModelsSorted: List<TemplateNetworkModel> = sortTemplates(ids, templateModels, liveData, subTemplate, shouldFilterHidden)

            // if we don't have our number, re-fetch the missing and outdated templates
            if (templateList.size != ids.size) {
                // For example, with ids [a, b, c], cached rows a and b, and b stale by
                // templatesToUpdate, refetch is [c, b]. The result keeps cached a and adds freshly
                // fetched b and c.
                val haveTemplateIds = templateList.map { it.id }
                val dontHave = ids - haveTemplateIds
                val updateTemplatesIds = templatesToUpdate(templateList, ids, order)
                val refetch = (dontHave + updateTemplatesIds)
                val updatedTemplateModels = refetchTemplates(templateList, refetch, subTemplate)

                val updatedTemplateModelsSorted: List<TemplateNetworkModel> = sortTemplates(ids, updatedTemplateModels, liveData, subTemplate, shouldFilterHidden)
                // Dynamic links are generated on every return path, for all requested ids, whether
                // or not anything was refetched.
                generateTemplateDynamicLinks(ids)
                return updatedTemplateModelsSorted

            } else {
                // we have all templates we expected to have from the given query; but we could just be missing templates have have been updated on the server
                // the previous check served therefore more of as a quick validity check than as a check to see for missing
                val mightUpdate = templatesToUpdate(templateList, ids, order)
                // Equal counts do not prove freshness, so updatedAt is still compared before
                // returning the cached list.
                if (mightUpdate.isEmpty()) {
                    // all is good, we only need to return what we already have
                    generateTemplateDynamicLinks(ids)
                    return templateModelsSorted

                } else {
                    // have to update just the ones from mightUpdate
                    val updatedTemplateModels = refetchTemplates(templateList, mightUpdate, subTemplate)

                    val updatedTemplateModelsSorted: List<TemplateNetworkModel> = sortTemplates(ids, updatedTemplateModels, liveData, subTemplate, shouldFilterHidden)
                    generateTemplateDynamicLinks(ids)
                    return updatedTemplateModelsSorted
                }
            }

        } else {    // we have no templates yet, probably first launch or cleared cache
            // fetch all requested templates, then sort them
            val template = refetchTemplates(templateList, ids, subTemplate)
            // With an empty templateList, refetchTemplates returns only what the network delivers
            // for all ids.
            val templateSorted: List<TemplateNetworkModel> = sortTemplates(ids, template, liveData, subTemplate, shouldFilterHidden)
            generateTemplateDynamicLinks(ids)
            return templateSorted
        }
    }

    /**
     * Nothing happens without a signed-in uid. The GlobalScope job is not tied to the caller, so
     * it keeps running after the caller returns.
     */
    private fun generateTemplateDynamicLinks(templateIds: List<String>) {
        // only for a signed-in user; runs in the background
        quaremexApp.currentUid?.let { currentUid ->
            GlobalScope.launch(Dispatchers.IO) {
                TemplateDynamicLinksGenerator(currentUid, this@AppRepository, templateIds).generate()
            }
        }
    }

    /**
     * Besides ordering, this decorates each model in place with its tags, joins and liked state.
     * It drops unwanted templates, sorts by likes, shuffles the top window and moves the
     * dynamic-link template to the front.
     */
    internal suspend fun sortTemplates(
        ids : List<String>,
        templateList : List<TemplateNetworkModel>,
        liveData : MutableLiveData<List<TemplateNetworkModel>>? = null,
        subTemplate : Int,
        shouldFilterHidden : Boolean
    ) : List<TemplateNetworkModel> {
        // order templates by the order of the idlist
        val indexList = ids.withIndex().associate { (index, value) -> value to index }
        // This id-order sort only settles ties later. sortedByDescending on totalLikes is stable,
        // so templates with equal likes keep their order position.
        val sortedTemplates = templateList.sortedBy {
            indexList[it.template.id]
        }
        // Liked state is read only when a user is loaded. Otherwise no template is marked liked.
        val userId = quaremexApp.userLiveData.value?.id
        val templateTagJoinOfUser =
            if (userId != null) getLikedTemplatesJoin()
            else emptyList()
        val templateIdsLikedByUser = templateTagJoinOfUser.map { it.templateId }
        // All joins and tags are loaded once and filtered in memory for each template, not queried
        // per template.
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
            // addAll mutates the model's own lists, so the models passed in are changed as well as
            // returned.
            template.tagList.addAll(tagListOfTemplate)
            template.tagJoin.addAll(templateIdJoin)
            template.template.isLiked = templateIdsLikedByUser.contains(template.template.id)

            // filter the list of templates
            if (subTemplate == 0 && template.isSubTemplate) {
                // Sub-templates are kept only when sub-templates were requested (subTemplate !=
                // 0).
                templatesToRemove.add(template)
            }
            // Archived and non-Android templates are always dropped. Hidden ones are dropped only
            // on request.
            if (template.isArchive || template.isNoAndroid || (shouldFilterHidden && template.isHidden)) {
                templatesToRemove.add(template)
            }
            // The app-wide filter also drops templates without an image, debug templates and those
            // below the app's minimum like count.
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
        // shuffleFirst bounds the fully shuffled head. shuffleAll bounds a second window from
        // shuffleFirst up to, but excluding, shuffleAll.
        val shuffleFirst = sortingParams[0]
        val shuffleAll = sortingParams[1]
        // Collections.shuffle swaps index bound-1 with nextInt(bound), so returning bound-1 makes
        // that swap a no-op. With the fallback [3, 5] and 8 templates, indices 0 to 2 are shuffled
        // among themselves, indices 3 and 4 among themselves, and 5 to 7 stay in like order.
        val result = sortedTemplates.minus(templatesToRemove)
            .sortedByDescending {
                it.template.totalLikes
            }.shuffled(
                object : Random() {
                    // positions past the shuffle range keep their place
                    override fun nextInt(bound: Int): Int = when {
                        bound > shuffleAll -> bound - 1
                        bound > shuffleFirst -> shuffleFirst + super.nextInt(bound - shuffleFirst)
                        else -> super.nextInt(bound)
                    }
                }
            ).toMutableList()


        //Check if it is a dynamic Link : Must be a mutable list
        val ddnPreference = UserPreference.DynamicLinkTemplateId.getValue(quaremexApp.applicationContext, "") as String
        // A stored dynamic-link template id that is part of this request is moved to index 0,
        // after the shuffle, so it always ends up first.
        if (ddnPreference.isNotEmpty() && ids.contains(ddnPreference)) {
            val templateToBringFront = result.firstOrNull { it.template.id == ddnPreference }
            templateToBringFront?.let {
                result.remove(it)
                result.add(0, templateToBringFront)
            }
        }

        // The list is posted only when a LiveData was supplied. It is always returned.
        liveData?.postValue(result)
        return result
    }

    // templates whose order entry changed and that were last updated longer ago than MIN_TEMPLATE_UPDATE_MILLIS need to be fetched again
    private fun templatesToUpdate(templateList: List<Template>, idList: List<String>, dataOrderList: List<DataOrder>): List<String> {
        // With MIN_TEMPLATE_UPDATE_MILLIS of 3,600,000, a row stored with updatedAt at 09:00 is
        // not refetched before 10:00, even if its order entry already differs.
        val templateToUpdate = mutableListOf<String>()
        templateList.forEach { template ->
            val index = idList.indexOf(template.id)
            // Like tagsToUpdate, this assumes every template's id is present in idList, so that
            // index points at its DataOrder.
            val dataOrder = dataOrderList[index]
            if (dataOrder.updatedAt != template.updatedAt
                && template.updatedAt < System.currentTimeMillis() - MIN_TEMPLATE_UPDATE_MILLIS) {
                templateToUpdate.add(template.id)
            }
        }
        return templateToUpdate
    }

    /**
     * Returns cached templates not being refetched plus the fetched ones. The result is in no
     * particular order until sortTemplates runs. A refetched id that the network fails to return
     * disappears from the result.
     */
    internal suspend fun refetchTemplates(
        templateList: List<Template>,
        idsToFetch: List<String>,
        subTemplate: Int = 0
    ): List<TemplateNetworkModel> {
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

    /**
     * Posts the joined templates as plain models, without tag decoration, filtering or sorting.
     */
    internal suspend fun getTemplatesByTag(tag: Any) {
        val tagId = if (tag is Tag) tag.id else tag.toString() // accepts a Tag object or any value whose string form is the tag id

        val templateList = db.templateTagJoinDao().getTemplatesForTag(tagId)
        val templateListNetwork = mutableListOf<TemplateNetworkModel>()
        templateList.forEach { template ->
            templateListNetwork.add(TemplateNetworkModel(template))
        }
        filteredTemplateLiveData.postValue(templateListNetwork)
    }


    ////////////////////////////////////////
    ///////////  Query Repository //////////
    ////////////////////////////////////////


    // Fetches the template order, caches it and optionally publishes it
    suspend fun getTemplatesOrder(postValue: Boolean) : List<DataOrder>? {
        // A null result leaves both the cache file and templateOrder untouched.
        val list = networkRepository()?.getTemplatesOrder()
        list?.let {CacheHelper.writeToCacheJson(quaremexApp, "template_order", ResponseWrapper(it), quaremexApp.gson)}

        if (postValue) {
            list?.let { templateOrder.postValue(it) }
        }
        return list
    }


    ///////////////////////////////////
    //////////// Queries //////////////
    ///////////////////////////////////


    // Looks the template json up in the database first, falling back to the network
    suspend fun getJsonById(jsonId: String?, isSubTemplate: Boolean = false) {
        // A null id posts nothing, so observers keep their previous JSON.
        if (jsonId == null) return

        val json = db.templateJsonDao().getTemplateJsonById(jsonId)

        val correctLiveData = if(isSubTemplate) subTemplateJson else templateJson
        // fetchJsonById stores what it gets, so the next request for this id is served from the
        // database. If both sources miss, null is posted.
        correctLiveData.postValue(json ?: fetchJsonById(jsonId))
    }

    suspend fun fetchJsonById(jsonId: String) : TemplateJson? {
        val json = networkRepository()?.getTemplateJson(jsonId)
        json?.let { db.templateJsonDao().insert(it) }
        return json
    }

    suspend fun getSubTemplates() {
        val list = networkRepository()?.getSubTemplates()
        // Without a list from the server (it failed, or no login) the cached sub-templates are posted.
        list?.let {
            // Sub-templates are requested with subTemplate = 1, which keeps them through
            // sortTemplates, and with hidden ones removed.
            val templates = fetchTemplatesByOrder(it, 1, shouldFilterHidden = true)
            subTemplatesLiveData.postValue(templates)
        } ?: getSubTemplatesFromCache()
    }

    /**
     * Used when the server list is unavailable. Database rows at priority level 1 are posted
     * as-is, with no filtering.
     */
    suspend fun getSubTemplatesFromCache() {
        val templates = fetchTemplatesFromDb(1)
        subTemplatesLiveData.postValue(templates)
    }


    ///////////////////////////////
    //////////// Extra ////////////
    ///////////////////////////////


    suspend fun logTemplateView(id: String) {

        // The view is recorded locally as a join with a per-user pseudo tag id before the server
        // and analytics calls, so the local record does not depend on the network.
        val viewedDbTag = quaremexApp.auth.uid + "_viewed"
        db.templateTagJoinDao().insert(TemplateTagJoin(id, viewedDbTag))
        networkRepository()?.logTemplateView(id)

        // Firebase
        quaremexApp.logFirebaseEvents("template_viewed", Bundle().apply { putString("item_id", id) })
    }

    suspend fun logTemplateShared(id: String, platform: String) {
        val sharedTagId = quaremexApp.auth.uid + "_shared"
        val sharedTagJoin = TemplateTagJoin(id, sharedTagId)
        db.templateTagJoinDao().insert(sharedTagJoin)
        networkRepository()?.logTemplateShared(id, platform)
        val bundle = Bundle()
        bundle.putString("item_id", id)
        bundle.putString("platform", platform)
        quaremexApp.logFirebaseEvents("template_shared", bundle)
    }

    /**
     * Liked templates are stored as joins against the tag id formed from the auth uid plus the
     * suffix _liked. The same id is written by logTemplateLikedUnliked.
     */
    private suspend fun getLikedTemplatesJoin(): List<TemplateTagJoin> {
        val id = quaremexApp.auth.uid + "_liked"
        return db.templateTagJoinDao().getJoinUsingTagId(id)
    }

    suspend fun getTemplatesForTagFromDb(tagId: String) =
        db.templateTagJoinDao().getTemplatesForTagDesc(tagId)

    /**
     * Shares sortTemplates' decoration and filtering rules in simplified form, but keeps the input
     * order and applies no like threshold or shuffle.
     */
    suspend fun convertTemplateToTemplateModel(list: List<Template>, hideArchive: Boolean): List<TemplateNetworkModel> {
        val returnValue = mutableListOf<TemplateNetworkModel>()
        val templatesToOmit = mutableListOf<TemplateNetworkModel>()
        val likedTemplateIdList = getLikedTemplatesJoin().map { it.templateId }
        val allTagsJoinList = db.templateTagJoinDao().getAll() ?: listOf()
        val allTagsList = db.tagDao().getTags() ?: listOf()
        val shouldFilterOutNoImageTemplate = quaremexApp.shouldFilterTemplates()
        // Without a uid, the archive tag id is built from a fixed placeholder, so no user archive
        // join is matched.
        val currentUid = quaremexApp.currentUid ?: "random_uid"
        val archiveId = "${currentUid}_${TemplateNetworkModel.SpecialTag.Archive.id}"

        list.forEach { template ->
            val templateModel = TemplateNetworkModel(template)
            val filteredJoinList = allTagsJoinList.filter { t -> t.templateId == templateModel.template.id }.toList()
            val filtered = allTagsList.filter { t ->
                filteredJoinList.any { f -> f.tagId == t.id }
            }
            templateModel.tagList.addAll(filtered)
            templateModel.tagJoin.addAll(filteredJoinList)
            templateModel.template.isLiked = likedTemplateIdList.contains(templateModel.template.id)

            // && binds tighter than ||, so hideArchive gates only the archive check.
            // Sub-templates, hidden and non-Android templates are omitted in every case.
            if (hideArchive && templateModel.containsTagId(archiveId) || templateModel.isSubTemplate || templateModel.isHidden || templateModel.isNoAndroid) {
                templatesToOmit.add(templateModel)
            } else if (shouldFilterOutNoImageTemplate && (templateModel.template.getImageAt().isEmpty() || templateModel.isDebug)) {// Filter no image templates
                templatesToOmit.add(templateModel)
            }
            // Every model is added first. The subtraction on return removes the omitted ones by
            // equality.
            returnValue.add(templateModel)
        }

        return returnValue - templatesToOmit
    }

    /**
     * The local join is inserted or deleted at once. The server is told afterwards with the
     * negation of isLiked as its flag.
     */
    suspend fun logTemplateLikedUnliked(templateId: String, userId: String, isLiked: Boolean=true, fromMain: Boolean=true) {
        val likeTagId = quaremexApp.auth.uid + "_liked"
        val likeTagJoin = TemplateTagJoin(templateId, likeTagId)
        val templateTagJoinDao = db.templateTagJoinDao()
        // When liked the joinList is 1, when dismiss it, the join is deleted.
        if (isLiked) templateTagJoinDao.insert(likeTagJoin)
        else templateTagJoinDao.delete(likeTagJoin)

        // Only when the change comes from outside the main screen is the main list rebuilt with an
        // updated copy of the template, so the main screen reflects it.
        if(!fromMain) {
            val newTemplateList = mutableListOf<TemplateNetworkModel>()
            templatesLiveData.value?.let { newTemplateList.addAll(it) }
            for (i in newTemplateList.indices) {
                val model = newTemplateList[i]
                if (model.template.id == templateId) {
                    val templateCopy = model.template.copy().apply {
                        this.isLiked = isLiked
                        // The count is clamped. Unliking a template that shows 0 likes gives -1,
                        // which is reset to 0.
                        this.totalLikes += if (isLiked) 1 else -1
                        if (this.totalLikes <= 0) this.totalLikes = 0
                    }
                    // A new model with a copied template is put in the list rather than the old
                    // one being mutated, so observers receive a changed list.
                    newTemplateList[i] = model.copy(template = templateCopy)
                    break
                }
            }
            templatesLiveData.postValue(newTemplateList)
        }
        networkRepository()?.logTemplateLiked(templateId, !isLiked)
    }

    // Marks the signed-in user as premium on the server, then stores and publishes the returned user.
    suspend fun setPremium(purchaseToken: String, subscriptionSku: String) {
        // The request needs the loaded user. Without one, only a warning is logged.
        val user = quaremexApp.userLiveData.value
        if (user == null) {
            quaremexApp.logger.w("Set premium Apprepository no login")
            return
        }
        val updatedUser = networkRepository()?.setPremium(
            user, purchaseToken, subscriptionSku
        )
        if (updatedUser != null) {
            // The returned user is written to the database before quaremexApp is updated.
            db.userDao().insert(updatedUser)
            quaremexApp.updateUser(updatedUser)
        }
    }

    // Redeems a promo code for the signed-in user, then stores and publishes the returned user.
    suspend fun applyPromo(promo: String) {
        val user = quaremexApp.userLiveData.value
        if (user == null) {
            quaremexApp.logger.w("Apply promo Apprepository no login")
            return
        }
        val updatedUser = networkRepository()?.applyPromo(user, promo)
        if (updatedUser != null) {
            db.userDao().insert(updatedUser)
            quaremexApp.updateUser(updatedUser)
        }
    }

    // Redeems referral points for the signed-in user, then stores and publishes the returned user.
    suspend fun redeemReferralPoints(points: Int = 10, startTime: Long = System.currentTimeMillis()) {
        val user = quaremexApp.userLiveData.value
        if (user == null) {
            quaremexApp.logger.w("Redeem referral Apprepository no login")
            return
        }
        val updatedUser = networkRepository()?.redeemReferralPoints(user, points, startTime)
        if (updatedUser != null) {
            db.userDao().insert(updatedUser)
            quaremexApp.updateUser(updatedUser)
        }
    }

    suspend fun updateFcmToken(token: String) {
        networkRepository()?.updateFcmToken(token)
    }

    // Reads cached templates from the database and wraps them as network models.
    internal suspend fun fetchTemplatesFromDb(
        subTemplate: Int = 0
    ): List<TemplateNetworkModel> {
        // Rows come from the priority-ordered DAO query. A null result becomes an empty list.
        return db.templateDao().getTemplatesByPriority(subTemplate).let { dbTemplates ->
            (dbTemplates ?: listOf()).map { dbModel ->
                TemplateNetworkModel(dbModel)
            }
        }
    }

    suspend fun fetchTagsFromDb(): List<Tag> {
        return (db.tagDao().getTags() ?: listOf())
    }

    // Returns id and update time of each cached template.
    internal suspend fun fetchTemplatesIdsFromDb(): List<DataOrder> {
        // Priority level 0 matches the main template list, so this serves as the template order
        // when the order cache is empty.
        val dbTemplates = db.templateDao().getTemplatesByPriority(0)
        return (dbTemplates ?: listOf()).map { dbModel ->
            DataOrder(dbModel.id, dbModel.updatedAt)
        }
    }

    // Returns id and update time of each cached tag.
    internal suspend fun fetchTagsIdsFromDb(): List<DataOrder> {
        // Supplies the tag order fallback for getOrderCache from locally stored tags.
        val dbTags = db.tagDao().getTags()
        return (dbTags ?: listOf()).map { dbModel ->
            DataOrder(dbModel.id, dbModel.updatedAt)
        }
    }


    ////////////////////////////////////////////////////////////
    /////////////////       INITIALIZATION       //////////////
    ///////////////////////////////////////////////////////////

    fun reInitBackend(base:String, token:String?){
        // update the network repository with new configurations
        NetworkRepository.getInstanceRaw(quaremexApp,quaremexApp.gson).reInitBackend(base,token)
        // fetch the app order again from the new backend
        GlobalScope.launch { getAppOrder() }
    }


    ////////////////////////////////////////////////////////////
    /////////////////     DATABASE INITIALIZATION   ///////////
    ///////////////////////////////////////////////////////////


    /**
     * Initialize database contents, both templates and tags, and store whether both were obtained.
     */
    suspend fun initializeDatabaseContents(){
        // Called both from loadAppOrder, while the flag is false, and from fetchTemplatesByOrder,
        // when a query finds nothing.
        val netRepo = NetworkRepository.getInstanceRaw(quaremexApp,quaremexApp.gson)

        // do both operation asynchronously, and only then cache the items
        val tmplItemsAsync = GlobalScope.async { InitTemplatesLoader(netRepo).load() }
        val tagsItemsAsync = GlobalScope.async { InitTagsLoader(netRepo).load() }

        // Both loaders were started before either await, so they run concurrently. Any exception
        // from a loader is rethrown here.
        val tmplItems = tmplItemsAsync.await()
        val tagItems = tagsItemsAsync.await()

        cacheTemplatesToDb(tmplItems)
        // Null tags are skipped, while null templates still reach cacheTemplatesToDb, which
        // handles null.
        if (tagItems != null) db.tagDao().insert(*tagItems.toTypedArray())


        // For example, 40 templates and 0 tags give status false, so the next loadAppOrder repeats
        // the bulk load.
        val status = !tmplItems.isNullOrEmpty() && !tagItems.isNullOrEmpty()
        UserPreference.DBContentInitialized.setValue(quaremexApp.applicationContext,status)
        return
    }


    /**
     * Loads a user into the app state.
     * If the user is already cached in the database, it is verified for validity.
     * If the user is valid, then it is loaded directly.
     * Else, if the user is outdated or not cached, it runs [login] with the given uid.
     * @return `true` if the login/load was successful, `false` otherwise.
     */
    suspend fun loadUser(uid:String):Boolean{
        // A cached user is pushed to quaremexApp before its token is checked. An expired user is
        // therefore briefly visible until login replaces it or returns null.
        when(val obtainedUser = db.userDao().getUserByUid(uid)){
            null -> { // not cached
                return login(uid) != null
            }
            else -> { // cached, proceed to load
                quaremexApp.updateUser(obtainedUser)
                when{ // first test whether the user is valid
                    obtainedUser.isTokenExpired() -> { // invalid token, update user
                        return login(uid) != null // request authentication, ensure that the result is not null
                    }
                    else -> {
                        return true // loading obtained user finished
                    }
                }
            }
        }
    }


    /**
     * null means either no repository or no verified user from the server. In both cases nothing
     * is stored.
     */
    suspend fun verifyTemplatePurchase(purchase: Purchase,templateId:String):User?{
        val network = networkRepository() ?: return null


        val user = network.verifyTemplatePurchase(purchase,templateId) ?: return null



        db.userDao().insert(user)
        quaremexApp.updateUser(user)
        return user
    }



    ////////////////////////////////////////////////////////////
    /////////////////      TEMPLATE DATABASE       ////////////
    ///////////////////////////////////////////////////////////


    suspend fun loadTemplate(templateId:String):TemplateNetworkModel?{
        // A locally stored template is returned without any network call.
        db.templateDao().getTemplates(listOf(templateId))?.firstOrNull()?.let{
            return@loadTemplate it.getModel(db)
        }
        val model = networkRepository()?.getTemplateById(templateId) ?: return null
        // The server's tags stay on the model: Room has no tags for a template it does not hold.
        return model.template.getModel(db).copy(tag = model.tag)
    }



    companion object {
        const val TAG = "AppRepository"

        /**
         * One hour in milliseconds is 3,600,000, which fits in an Int. It is computed on first
         * use.
         */
        val MIN_TEMPLATE_UPDATE_MILLIS: Int by lazy { TimeUnit.HOURS.toMillis(1).toInt() }
    }
}
