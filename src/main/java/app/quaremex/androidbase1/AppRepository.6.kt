package app.quaremex.androidbase1

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.network.NetworkRepository
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.ResponseWrapper
import app.quaremex.androidbase1.network.models.TemplateJson
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.utils.CacheHelper

// Excerpt of AppRepository: this part holds the suspending calls that fetch template
// order, JSON and sub-templates, and log template views, using the other parts' members.
// Used here, declared in other parts:
//   suspend fun networkRepository(): NetworkRepository?
//   suspend fun fetchTemplatesByOrder(list: List<DataOrder>, i: Int, data: MutableLiveData<List<TemplateNetworkModel>>? = null, isSubTemplate: Boolean = false): List<TemplateNetworkModel>?
//   suspend fun fetchTemplatesFromDb(subTemplate: Int): List<TemplateNetworkModel>
class AppRepository(private val quaremexApp: QuaremexApp) {

    /**
     * MIN_TEMPLATE_UPDATE_MILLIS is 1000 * 60 * 120 = 7,200,000 ms, two hours.
     */
    companion object {
        // Minimum allowed milliseconds in between updates
        val MIN_TEMPLATE_UPDATE_MILLIS = 1000 * 60 * 120

    }

    private val db: AppDatabase =  AppDatabase.getInstance(quaremexApp.applicationContext)
    private val templateOrder = MutableLiveData<List<DataOrder>>()
    private val templateJson = MutableLiveData<TemplateJson>()
    private val subTemplateJson = MutableLiveData<TemplateJson>()
    private val subTemplatesLiveData = MutableLiveData<List<TemplateNetworkModel>>()


    ////////////////////////////////////////
    ///////////  Query Repository //////////
    ////////////////////////////////////////


    // Fetches the template order, caches it and optionally publishes it
    suspend fun getTemplatesOrder(postValue: Boolean) : List<DataOrder>? {
        val list = networkRepository()?.getTemplatesOrder()
        // Only a non-null list is cached, so a failed fetch keeps the previous "template_order"
        // cache.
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
        if (jsonId == null) return

        val json = db.templateJsonDao().getTemplateJsonById(jsonId)

        // Sub-template and main template JSON go to separate live data, so loading one never
        // overwrites the other.
        val correctLiveData = if(isSubTemplate) subTemplateJson else templateJson
        // The network fetch runs only when the database has no row for jsonId, and a failed fetch
        // posts null.
        correctLiveData.postValue(json ?: fetchJsonById(jsonId))
    }

    suspend fun fetchJsonById(jsonId: String) : TemplateJson? {
        val json = networkRepository()?.getTemplateJson(jsonId)
        // Storing the fetched JSON lets the next getJsonById find it without a network call.
        json?.let { db.templateJsonDao().insert(it) }
        return json
    }

    suspend fun getSubTemplates() {
        val list = networkRepository()?.getSubTemplates()
        // A null list leaves subTemplatesLiveData unchanged, but a null result from
        // fetchTemplatesByOrder is posted.
        list?.let {
            val templates = fetchTemplatesByOrder(it, 1, isSubTemplate = true)
            subTemplatesLiveData.postValue(templates)
        }
    }

    suspend fun getSubTemplatesFromCache() {
        val templates = fetchTemplatesFromDb(1)
        subTemplatesLiveData.postValue(templates)
    }


    ///////////////////////////////
    //////////// Extra ////////////
    ///////////////////////////////


    suspend fun logTemplateView(id: String) {

        // Viewed tags are per user, e.g. uid "abc" gives "abc_viewed".
        val viewedDbTag = quaremexApp.auth.uid + "_viewed"
        // The view is stored locally before the network call, so it is kept even when
        // networkRepository() returns null.
        db.templateTagJoinDao().insert(TemplateTagJoin(id, viewedDbTag))
        networkRepository()?.logTemplateView(id)

        // Firebase
        quaremexApp.logFirebaseEvents("template_viewed", Bundle().apply { putString("item_id", id) })
    }

}
