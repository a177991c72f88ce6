package app.quaremex.androidbase1

import androidx.lifecycle.MutableLiveData
import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.database.dao.TemplateDao
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AppRepository private constructor() {
    private val db: AppDatabase
    val quaremexApp: QuaremexApp

    /**
     * Returns the templates for the ids in order, sorted by that order. A non-null liveData also
     * gets the cached result before any refetch.
     */
    suspend fun fetchTemplatesByOrder(order: List<DataOrder>, subTemplate: Int = 0, liveData: MutableLiveData<List<TemplateNetworkModel>>? = null, shouldFilterHidden: Boolean): List<TemplateNetworkModel> {
        val ids = mutableListOf<String>()
        order.forEach { ids += it.id }

        val templateDao: TemplateDao = db.templateDao()
        // A null result from the DAO counts as an empty cache.
        var templateList = templateDao.getTemplates(ids, subTemplate) ?: emptyList()

        // if empty, initialize and try again
        if (templateList.isEmpty()) {
            initializeDatabaseContents()
            // If the cache is still empty after initialization, the final branch fetches every id.
            templateList = db.templateDao().getTemplates(ids, subTemplate) ?: emptyList()
        }

        // from cached, if non-empty
        if (templateList.isNotEmpty()) {
            // map templates to network models
            val templateModels: List<TemplateNetworkModel> = templateList.map { TemplateNetworkModel(it) }
            // sort and pass them to the liveData
            sortTemplates(ids, templateModels, liveData, subTemplate, shouldFilterHidden)

            // if we don't have our number, re-fetch the missing and outdated templates
            if (templateList.size != ids.size) {
                val haveTemplateIds = templateList.map { it.id }
                // Removes every cached id from ids, leaving only those not in the cache.
                val dontHave = ids - haveTemplateIds
                val updateTemplatesIds = templatesToUpdate(templateList, ids, order)
                // Cached templates that are missing or outdated are fetched together in one call.
                val refetch = (dontHave + updateTemplatesIds)
                val updatedTemplateModels = refetchTemplates(templateList, refetch, subTemplate)

                val updatedTemplateModelsSorted: List<TemplateNetworkModel> = sortTemplates(ids, updatedTemplateModels, liveData, subTemplate, shouldFilterHidden)
                generateTemplateDynamicLinks(ids)
                return updatedTemplateModelsSorted

            } else {
                // we have all templates we expected to have from the given query; but we could just be missing templates have have been updated on the server
                // the previous check served therefore more of as a quick validity check than as a check to see for missing
                val mightUpdate = templatesToUpdate(templateList, ids, order)
                if (mightUpdate.isEmpty()) {
                    // all is good, we only need to return what we already have
                    val templateModelsSorted: List<TemplateNetworkModel> = sortTemplates(ids, templateModels, liveData, subTemplate, shouldFilterHidden)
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
            // templateList is empty here, so nothing cached is passed along with the ids.
            val templateSorted: List<TemplateNetworkModel> = sortTemplates(ids, template, liveData, subTemplate, shouldFilterHidden)
            generateTemplateDynamicLinks(ids)
            return templateSorted
        }
    }

    /**
     * Nothing runs without a signed-in user. The launch is not awaited, so callers return before
     * links exist, and it is not cancelled along with the caller.
     */
    private fun generateTemplateDynamicLinks(templateIds: List<String>) {
        // only for a signed-in user; runs in the background
        quaremexApp.currentUid?.let { currentUid ->
            GlobalScope.launch(Dispatchers.IO) {
                // generates the dynamic links of templateIds for currentUid
            }
        }
    }
}
